/*
 * Runnable that removes dialog 3 from the Audio320399 it holds, then shows a long toast saying
 * track info could not be fetched.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320399TrackInfoErrorTask implements Runnable
{
  final Audio320399 outer;

  Audio320399TrackInfoErrorTask(Audio320399 outer)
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
