/*
 * Runnable run when an Audio320352 lookup fails; it changes no track fields or showingTrackInfo,
 * only removing dialog 3 and showing a long toast with the activity as context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320352TrackInfoErrorTask implements Runnable {

	final Audio320352 audio;

	Audio320352TrackInfoErrorTask(final Audio320352 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes the same dialog the success paths remove, then tells the user.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
