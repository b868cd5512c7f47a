/*
 * Runnable for the failure path of a track info fetch in Audio320284; it changes no trackInfo
 * fields and leaves showingTrackInfo as it was.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

// Reports that the track info could not be fetched
final class Audio320284TrackInfoErrorTask implements Runnable {
	final Audio320284 audio;
	
	Audio320284TrackInfoErrorTask(Audio320284 act) {
		audio = act;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure is reported.
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
