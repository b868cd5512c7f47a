/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320297TrackInfoErrorTask implements Runnable {

	final Audio320297 audio;

	Audio320297TrackInfoErrorTask(Audio320297 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
