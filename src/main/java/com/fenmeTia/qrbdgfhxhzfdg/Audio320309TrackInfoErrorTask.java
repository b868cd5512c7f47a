/*
 * Failure path of a track info request: run on the UI thread, it drops managed dialog 3 and shows
 * a long toast, leaving the track info fields untouched.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of a track info dialog.
 */
final class Audio320309TrackInfoErrorTask implements Runnable {

	Audio320309TrackInfoErrorTask(Audio320309 context) {
		activity = context;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		final Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

	private final Audio320309 activity;
}
