/*
 * A Runnable for a failed track info request on Audio320478. It removes dialog 3 first, then shows
 * the unable_to_get_track_info string in a long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast.
 */
final class Audio320478TrackInfoErrorTask implements Runnable {
	final Audio320478 outer;
	
	Audio320478TrackInfoErrorTask(Audio320478 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// dismiss the progress dialog
		this.outer.removeDialog(3);
		// Audio320478 is used as the Context for the toast.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
