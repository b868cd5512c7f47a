/*
 * Runnable that closes dialog 3 on an Audio320466 activity and shows unable_to_get_track_info as a
 * long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320466TrackInfoErrorTask implements Runnable
{

	final Audio320466	owner;

	Audio320466TrackInfoErrorTask(Audio320466 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Toast.makeText(
			owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
