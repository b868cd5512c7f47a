/*
 * Ends a failed track info request on the activity given at construction; it must run on the main
 * thread because it touches dialogs and toasts.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320444TrackInfoErrorTask
	implements Runnable
{
	final Audio320444 owner;
	
	Audio320444TrackInfoErrorTask(Audio320444 activity)
	{
		super();
		owner = activity;
	}
	
	@Override
	public final void run()
	{
		// Removes dialog 3 and reports the failure with a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
