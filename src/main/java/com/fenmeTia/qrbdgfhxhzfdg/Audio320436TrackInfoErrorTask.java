/*
 * Runnable for the Audio320436 failure path that removes dialog 3 and tells the user with a toast
 * that track info could not be fetched.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320436TrackInfoErrorTask implements Runnable
{

	Audio320436TrackInfoErrorTask( Audio320436 activity )
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText( owner, R.string.unable_to_get_track_info, 1 ).show();
	}

	final Audio320436 owner;
}
