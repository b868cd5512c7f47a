/*
 * Reports a failed track info request to the user of one Audio320292 owner as a long toast with
 * the unable_to_get_track_info string. It holds no item, because nothing about the track is shown.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320292TrackInfoErrorTask implements  Runnable {
	
	final Audio320292 owner;
	
	/** Package-private constructor */
	Audio320292TrackInfoErrorTask(Audio320292 parent) {
		owner = parent;
	}
	
    @Override
    public final void run() {
    	// Dialog 3 is dismissed before the toast is shown. No track info fields are changed.
    	owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
