/*
 * Runnable for a failed lookup: it closes dialog 3 and shows a long toast, opening no track-info
 * dialog.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320428TrackInfoErrorTask
	implements Runnable
{

	final Audio320428 owner;

	Audio320428TrackInfoErrorTask(Audio320428 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
