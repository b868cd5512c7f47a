/*
 * Runnable that removes dialog 3 from an Audio320467 activity and shows unable_to_get_track_info
 * in a long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320467TrackInfoErrorTask implements Runnable 
{
	final Audio320467 activity;
	
	Audio320467TrackInfoErrorTask(final Audio320467 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		// Removes dialog 3 first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
