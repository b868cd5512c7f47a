/*
 * Runnable that ends a failed track-info lookup on the Audio320342 screen; the owner captured at
 * construction is both the dialog host and the toast's context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320342TrackInfoErrorTask implements Runnable {
	final Audio320342 owner;
	@Override
	public final void run() {
		// Only the dialog is removed and a toast shown; showingTrackInfo and the track-info fields
		// are left unchanged.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	Audio320342TrackInfoErrorTask(final Audio320342 p1) {
		owner = p1;
	}
}
