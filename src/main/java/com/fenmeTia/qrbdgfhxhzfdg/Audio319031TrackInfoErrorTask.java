/*
 * Runnable that holds only the owner and needs no item. After clearing dialog 3, it shows a fixed
 * string resource as a long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports by toast that track info could not be fetched.
 */
final class Audio319031TrackInfoErrorTask implements Runnable {
	final Audio319031 owner;
	
	Audio319031TrackInfoErrorTask(Audio319031 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
