/*
 * Runnable run when a track info lookup fails; it leaves every track info field of the owner, and
 * showingTrackInfo, unchanged.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio319035TrackInfoErrorTask implements Runnable {
	final Audio319035 outer;
	
	Audio319035TrackInfoErrorTask(Audio319035 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 before showing the long toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
