/*
 * Runs when a lookup produced nothing: it closes dialog 3 and shows unable_to_get_track_info as a
 * long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * On a failed lookup, closes dialog 3 and tells the user with a long toast.
 */
final class Audio320377TrackInfoErrorTask implements Runnable {
	final Audio320377 owner;
	
	Audio320377TrackInfoErrorTask(Audio320377 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {

		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}
