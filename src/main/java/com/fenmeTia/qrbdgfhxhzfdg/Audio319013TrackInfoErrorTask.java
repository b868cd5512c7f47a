/*
 * Runnable for a failed lookup: removes dialog 3 and shows R.string.unable_to_get_track_info in a
 * long toast, without touching any track info fields.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Runnable for error
 */
final class Audio319013TrackInfoErrorTask implements Runnable {

	final Audio319013 outer;
	
	Audio319013TrackInfoErrorTask(Audio319013 audio) {
		this.outer = audio;
	}
	
	@Override
	public final void run() {
		// Show error
		outer.removeDialog(3);
		// Dialog 3 is removed first so it is not left showing behind the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
