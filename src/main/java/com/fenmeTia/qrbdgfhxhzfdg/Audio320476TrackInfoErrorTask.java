/*
 * A Runnable run on Audio320476 when no track info could be had. It closes dialog 3 and shows a
 * long toast, with the activity as the toast's Context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320476TrackInfoErrorTask
  implements Runnable
{
  final Audio320476 audio;
  
  Audio320476TrackInfoErrorTask(Audio320476 audio)
  {
	    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is dismissed before the toast reports that no track info could be fetched.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
