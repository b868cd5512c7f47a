/*
 * Failure path for an Audio320354 track lookup; the owner's trackInfo fields and showingTrackInfo
 * are left unchanged, and the owner serves as the toast's context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a long toast.
 */
final class Audio320354TrackInfoErrorTask implements Runnable {
	Audio320354TrackInfoErrorTask(final Audio320354 activity) {
		owner = activity;
	}
	
	final Audio320354 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
