/*
 * Runnable that ends a failed lookup on an Audio320306: dialog 3 is closed, then a long failure
 * toast is shown.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320306TrackInfoErrorTask implements Runnable {
	
	final Audio320306 owner;
	
	Audio320306TrackInfoErrorTask(final Audio320306 owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Closes dialog 3.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
