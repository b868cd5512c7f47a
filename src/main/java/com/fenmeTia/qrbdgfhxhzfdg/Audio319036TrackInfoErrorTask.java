/*
 * Runnable for a failed track info lookup. It changes no track info field or mShowingTrackInfo;
 * the player itself is passed as the toast's Context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio319036TrackInfoErrorTask implements Runnable {
	final Audio319036 owner;
	
	
	Audio319036TrackInfoErrorTask(Audio319036 aplayer) {
		owner = aplayer;
	}
	
	
	/**
	 * Closes dialog 3 and tells the user that track info could not be fetched.
	 */
	@Override public final void run() {
		owner.removeDialog(3);
		Toast.makeText(Audio319036TrackInfoErrorTask.this.owner,
		               R.string.unable_to_get_track_info,
		               Toast.LENGTH_LONG).show();
	}
}
