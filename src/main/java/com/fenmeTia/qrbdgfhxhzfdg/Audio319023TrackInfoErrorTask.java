/*
 * Runs when a track info lookup for Audio319023 fails, leaving the owner with no waiting dialog
 * and a long error toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio319023TrackInfoErrorTask implements Runnable {
	final Audio319023 owner;

	Audio319023TrackInfoErrorTask(Audio319023 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before telling the user the track info failed.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
