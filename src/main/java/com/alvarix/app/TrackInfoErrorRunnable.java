package com.alvarix.app;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final AudioPlayerActivity activity;

	TrackInfoErrorRunnable(AudioPlayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
