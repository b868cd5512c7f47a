/*
 * Failure path of a track info request; run on the UI thread, it leaves the owner's trackInfo
 * fields untouched and opens no info dialog.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast.
 */
final class Audio320313TrackInfoErrorTask
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio320313 owner;

	Audio320313TrackInfoErrorTask(Audio320313 owner)
	{
		super();
		this.owner = owner;
	}
}
