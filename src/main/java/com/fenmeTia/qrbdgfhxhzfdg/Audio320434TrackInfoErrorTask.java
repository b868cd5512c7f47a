/*
 * A Runnable that, when run, closes dialog 3 on the given Audio320434 activity and shows a long
 * toast built from the unable_to_get_track_info string.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320434TrackInfoErrorTask implements Runnable {
	final Audio320434 audio;

	Audio320434TrackInfoErrorTask (Audio320434 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast appears.
		audio.removeDialog (3);
		Toast.makeText (audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
