/*
 * Runnable that ends a failed track info request: it closes dialog 3 on the owner and shows a long
 * toast with the unable_to_get_track_info text.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320439TrackInfoErrorTask implements Runnable {
	Audio320439TrackInfoErrorTask(Audio320439 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, so this has to run on the owner's UI
		// thread.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio320439 owner;
}
