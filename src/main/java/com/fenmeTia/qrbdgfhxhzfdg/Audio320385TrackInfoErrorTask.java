/*
 * Runnable that needs only the Audio320385 activity. It changes no track-info field, so those keep
 * whatever the last shown item left in them.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Closes the waiting dialog (3) and tells the user the lookup failed.
 */
final class Audio320385TrackInfoErrorTask implements Runnable {

	final Audio320385 activity;

	Audio320385TrackInfoErrorTask(Audio320385 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
