package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class Audio320480TrackInfoErrorTask implements Runnable
{
	final Audio320480 this$0;
	
	Audio320480TrackInfoErrorTask(Audio320480 audio)
	{
		this$0 = audio;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
