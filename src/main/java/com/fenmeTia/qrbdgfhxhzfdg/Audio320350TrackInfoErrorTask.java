/*
 * Runnable for Audio320350's failed lookup: it removes dialog 3 and shows a long toast instead,
 * leaving the track info fields and showingTrackInfo untouched.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320350TrackInfoErrorTask implements Runnable {

	final Audio320350 outer;

	Audio320350TrackInfoErrorTask(Audio320350 audio320) {
		outer = audio320;
	}

	/**
	 * Closes dialog 3 and shows a long toast instead of the track info.
	 */
	@Override
	public final void run() {
		outer.removeDialog(  3  );
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
