/*
 * Runnable for the failed-lookup path on Audio320349: it removes dialog 3 and shows a long toast
 * with the unable_to_get_track_info string resource, using the activity as the toast's context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/** Reports that track info could not be retrieved. */
final class Audio320349TrackInfoErrorTask implements Runnable {
	final Audio320349 activity;
	/** Constructor. */
	Audio320349TrackInfoErrorTask(final Audio320349 thisContext) {
			activity = thisContext;
	}
	
	@Override
	public final void run() {
		// Only dialog 3 is removed; no info dialog is shown and showingTrackInfo is left as it
		// was.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
