/*
 * Runnable holding only its owner. When run it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320362TrackInfoErrorTask implements Runnable {
	final Audio320362 owner;

	Audio320362TrackInfoErrorTask(Audio320362 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog( 3 );
		// The toast is shown after dialog 3 is removed.
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
