/*
 * Runnable error path that leaves every track info field and the showing flag untouched, so dialog
 * 2 is never opened; only dialog 3 disappears and the toast appears.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched: removes dialog 3 and shows a long toast.
 */
final class Audio319025TrackInfoErrorTask implements Runnable {
  final Audio319025 audio;

  Audio319025TrackInfoErrorTask(Audio319025 audio) {
    this.audio = audio;
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
