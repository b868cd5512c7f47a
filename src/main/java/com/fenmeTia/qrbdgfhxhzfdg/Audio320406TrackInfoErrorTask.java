/*
 * Runnable holding an Audio320406 whose run closes dialog 3 and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320406TrackInfoErrorTask implements Runnable {
	private final Audio320406 audio;
	Audio320406TrackInfoErrorTask(Audio320406 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the long toast appears.
		audio.removeDialog(3);
		Toast msg = Toast.makeText(audio, R.string.unable_to_get_track_info,
	   			Toast.LENGTH_LONG);
		msg.show();
	}	
}
