/*
 * Holds only its owner, which is both the host whose dialog 3 is removed and the Context for the
 * toast. Nothing else on the owner is reset here.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info failed.
 */
final class Audio320456TrackInfoErrorTask implements Runnable {
	Audio320456TrackInfoErrorTask(Audio320456 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio320456 owner;
}
