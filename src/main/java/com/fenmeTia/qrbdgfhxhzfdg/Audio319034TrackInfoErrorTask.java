package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio319034TrackInfoErrorTask
  implements Runnable
{
  final Audio319034 this$0;

  Audio319034TrackInfoErrorTask(Audio319034 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
