/*
 * Runnable for the failed track info path: it closes dialog 3 and shows a long toast, leaving
 * every track info field as it was.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio319027TrackInfoErrorTask
  implements Runnable
{
  final Audio319027 audio;
  
  Audio319027TrackInfoErrorTask(Audio319027 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Removes dialog 3 first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
