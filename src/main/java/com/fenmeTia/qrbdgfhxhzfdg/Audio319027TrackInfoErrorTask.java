package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio319027TrackInfoErrorTask
  implements Runnable
{
  final Audio319027 audio;
  
  Audio319027TrackInfoErrorTask(Audio319027 paramAudio319027)
  {
    this.audio = paramAudio319027;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Removes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
