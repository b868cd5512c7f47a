/*
 * Runnable that holds only an Audio320449. Running it ends a failed lookup with the
 * unable_to_get_track_info message as a long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320449TrackInfoErrorTask implements Runnable {
    final Audio320449 owner;

    Audio320449TrackInfoErrorTask(Audio320449 audio) {
        owner = audio;
    }
	@Override
    public final void run() {
	    // Dialog 3 is removed and a long toast is shown. No track-info dialog follows.
	    owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
