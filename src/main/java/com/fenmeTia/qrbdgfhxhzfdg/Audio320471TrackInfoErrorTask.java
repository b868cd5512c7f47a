/*
 * Ends a failed track info request on Audio320471: when run, it removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320471TrackInfoErrorTask implements Runnable {
	final Audio320471 audio;
	
	Audio320471TrackInfoErrorTask(Audio320471 instance) {
		this.audio = instance;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// The activity is the toast's context; dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
