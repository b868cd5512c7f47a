/*
 * Ends a failed track-info load on Audio320289. Only dialog 3 and the toast are touched; the
 * owner's track-info fields and showing flag keep their previous values.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. No info dialog follows.
 */
final class Audio320289TrackInfoErrorTask implements Runnable {
  final Audio320289 owner;

  Audio320289TrackInfoErrorTask(
    Audio320289 owner
  ) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(
      owner,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG
    ).show();
  }
}
