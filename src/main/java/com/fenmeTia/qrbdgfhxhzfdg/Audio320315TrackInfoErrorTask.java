/*
 * Runnable posted when track info cannot be fetched; it works with a managed dialog and a toast,
 * so it has to run on the UI thread.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a toast. It does not set trackInfoReady or
 * show the popup.
 */
final class Audio320315TrackInfoErrorTask implements Runnable {

	final Audio320315 audio;

	Audio320315TrackInfoErrorTask(Audio320315 audio) {
		this.audio = audio;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		// dialog 3: progress while getting track info
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
