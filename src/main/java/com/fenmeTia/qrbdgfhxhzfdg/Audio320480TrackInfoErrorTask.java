/*
 * A Runnable run when Audio320480 cannot get track info. The toast uses the
 * unable_to_get_track_info string and the activity as its Context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class Audio320480TrackInfoErrorTask implements Runnable
{
	final Audio320480 owner;
	
	Audio320480TrackInfoErrorTask(Audio320480 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
