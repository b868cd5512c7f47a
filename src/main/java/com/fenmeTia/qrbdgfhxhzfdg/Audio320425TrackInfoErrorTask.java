/*
 * Runnable for a failed track-info lookup that shows a long toast and changes no track-info field.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320425TrackInfoErrorTask implements Runnable
{
	final Audio320425 owner;
	
	Audio320425TrackInfoErrorTask(Audio320425 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Closes dialog 3 first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
