/*
 * Runnable that removes dialog 3 on the Audio320393 activity and shows a long failure toast. The
 * track-info fields are left as they were.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320393TrackInfoErrorTask implements Runnable {
	final Audio320393 outer;

	Audio320393TrackInfoErrorTask(Audio320393 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
