/*
 * Reports a failed Audio320332 lookup with a long toast; it sets no track info field and no
 * showingTrackInfo, and shows no dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320332TrackInfoErrorTask implements Runnable {
	final Audio320332 audio;

	Audio320332TrackInfoErrorTask(Audio320332 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		
		// Dismisses dialog 3 first. A Toast needs a Looper thread.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
