/*
 * Runnable that finishes a failed track info request on Audio320323. The activity it holds owns
 * the dialog and is also the Context the toast needs.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320323TrackInfoErrorTask implements Runnable {
	final com.fenmeTia.qrbdgfhxhzfdg.Audio320323 outer;
	
	Audio320323TrackInfoErrorTask(com.fenmeTia.qrbdgfhxhzfdg.Audio320323 host) {
		outer = host;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast saying that track info could not be fetched.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
