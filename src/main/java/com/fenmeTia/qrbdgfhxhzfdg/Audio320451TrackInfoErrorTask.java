/*
 * Runnable that ends a failed track-info lookup on Audio320451. It holds only the owner it acts
 * on.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320451TrackInfoErrorTask
	implements Runnable
{
	final Audio320451	audio;



	Audio320451TrackInfoErrorTask(Audio320451 owner)
	{
		audio = owner;
	}



	@Override
	public void run()
	{
		// Closes dialog 3 and shows a long toast saying the track info could not be fetched.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
