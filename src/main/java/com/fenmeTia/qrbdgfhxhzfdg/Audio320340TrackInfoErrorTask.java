/*
 * Runnable posted to the activity's main-thread handler when track info cannot be fetched, so the
 * progress dialog ends with a long error toast instead of a result.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320340TrackInfoErrorTask implements Runnable {

		/**
		 * Handler for failing to get track info
		 */
		private final Audio320340 activity;
		Audio320340TrackInfoErrorTask(Audio320340 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Dialog 3 is removed before the toast. Toast.makeText needs a thread with a Looper,
			// so run this on the UI thread.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
