/*
 * Posted to the handler when dialog 3 is prepared with no pending item. It closes the progress
 * dialog and tells the user with a long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320374TrackInfoErrorTask implements Runnable {
	final Audio320374 outer;

	Audio320374TrackInfoErrorTask(final Audio320374 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Removes dialog 3 before the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
