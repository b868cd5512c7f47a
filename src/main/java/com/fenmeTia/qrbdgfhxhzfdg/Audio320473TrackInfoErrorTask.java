/*
 * A Runnable that ends a failed track info request on Audio320473 by removing dialog 3 and showing
 * a long toast, with the activity as its Context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320473TrackInfoErrorTask implements Runnable {
		final Audio320473 owner;
		
		Audio320473TrackInfoErrorTask(Audio320473 activity) {
			owner = activity;
		}
		
		@Override
		public final void run() {
			// Dialog 3 is dismissed before the error toast is shown.
			owner.removeDialog(3);
			
			// display error message
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
