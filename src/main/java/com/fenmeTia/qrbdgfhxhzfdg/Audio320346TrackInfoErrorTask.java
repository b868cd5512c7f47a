/*
 * Runnable that closes dialog 3 on the Audio320346 screen and shows a long toast saying the track
 * info could not be read.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320346TrackInfoErrorTask
  implements Runnable
{
  final Audio320346 outer;

  Audio320346TrackInfoErrorTask(Audio320346 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
