/*
 * Runnable bound only to the activity: it drops dialog 3 through removeDialog and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast.
 */
final class Audio320469TrackInfoErrorTask implements Runnable {

	final Audio320469 activity;

	Audio320469TrackInfoErrorTask(Audio320469 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
