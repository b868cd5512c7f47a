/*
 * Runnable for a failed track info lookup on Audio320278. No trackInfo field or showingTrackInfo
 * changes; Audio320278 is the toast's Context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320278TrackInfoErrorTask
  implements Runnable
{
  final Audio320278 owner;

  Audio320278TrackInfoErrorTask(Audio320278 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Removes dialog 3 and shows a long toast instead.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
