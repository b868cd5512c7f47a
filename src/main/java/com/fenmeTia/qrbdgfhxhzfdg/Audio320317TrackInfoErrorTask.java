/*
 * Runnable for a failed track-info lookup on Audio320317. It takes down progress dialog 3 and then
 * tells the user, with a long toast, that no info could be fetched.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320317TrackInfoErrorTask implements Runnable {
	final Audio320317 outer;

	Audio320317TrackInfoErrorTask(Audio320317 owner) {
		outer = owner;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The toast uses outer as its context, so it must run on the UI thread.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
