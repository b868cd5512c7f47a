/*
 * A Runnable that ends a failed track-info request on its Audio320369 owner and leaves the owner's
 * trackInfo fields and showingTrackInfo untouched.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could
 * not be retrieved.
 */
final class Audio320369TrackInfoErrorTask implements Runnable {

	Audio320369TrackInfoErrorTask(Audio320369 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		// Removes dialog 3 the same way the track-info paths do before reporting failure.
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	final Audio320369 owner;
}
