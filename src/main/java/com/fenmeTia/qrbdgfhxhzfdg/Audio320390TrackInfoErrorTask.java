/*
 * Runnable that reports a failed lookup on the Audio320390 activity. It keeps only the activity
 * and leaves every track-info field untouched.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320390TrackInfoErrorTask implements Runnable {
	final Audio320390 owner;
	
	Audio320390TrackInfoErrorTask(Audio320390 activity)
	{
		super();
		owner = activity;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Removes dialog 3 first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
