/*
 * Runnable that holds only an Audio320446. When it runs, it ends a failed track-info lookup on
 * that owner.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320446TrackInfoErrorTask
    implements Runnable
{
  Audio320446TrackInfoErrorTask(Audio320446 owner) {
    super();
    audio = owner;
  }

  @Override
  public final void run() {
    // Dismisses dialog 3, then shows a long toast.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  final Audio320446 audio;
}
