/*
 * Handles a failed Audio320333 lookup: dialog 3 is removed and a long toast reports the failure,
 * while the track info fields and showingTrackInfo are left as they were.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320333TrackInfoErrorTask implements Runnable
{
	final Audio320333 activity;
	
	Audio320333TrackInfoErrorTask(Audio320333 audio)
	{
		activity = audio;
	}

	
	@Override
	public void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
