/*
 * Reports a failed Audio320338 lookup; the track info fields and showingTrackInfo are not touched,
 * so any values an earlier track left stay in the owner.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320338TrackInfoErrorTask implements Runnable {

	private final Audio320338 audio;
	
	Audio320338TrackInfoErrorTask(Audio320338 audio) {
		this.audio = audio;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// On failure, dialog 3 is dismissed and a long toast is shown instead of dialog 2.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
