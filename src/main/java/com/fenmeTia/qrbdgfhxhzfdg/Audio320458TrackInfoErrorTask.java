/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info message.
 * The activity doubles as the toast's Context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320458TrackInfoErrorTask implements Runnable
{
	Audio320458TrackInfoErrorTask(final Audio320458 activity) {
		super();
		this.activity = activity;
	}
	final Audio320458 activity;
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
