/*
 * Runnable that ends a failed lookup on an Audio320302 by closing dialog 3 and showing a long
 * toast with the unable_to_get_track_info text.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Shows a long failure toast instead of a dialog.
 */
final class Audio320302TrackInfoErrorTask implements Runnable {
  final Audio320302 audio;

  Audio320302TrackInfoErrorTask(Audio320302 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Dismiss the loading dialog.
    audio.removeDialog(3);

    // Display Toast with message.
    Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG);
    toast.show();
  }
}
