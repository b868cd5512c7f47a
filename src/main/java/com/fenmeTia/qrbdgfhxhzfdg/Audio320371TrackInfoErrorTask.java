/*
 * A Runnable that ends a track-info request on an Audio320371 owner when no result can be shown.
 * It leaves showingTrackInfo and all trackInfo fields as they were.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a toast instead of the track info dialog.
 */
final class Audio320371TrackInfoErrorTask implements Runnable {

	final Audio320371 outer;

	Audio320371TrackInfoErrorTask(Audio320371 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {

		// Track info loading dialog
		outer.removeDialog(3);

		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
