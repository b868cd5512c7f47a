/*
 * Runnable for a failed lookup on an Audio319018 instance; it leaves the track info fields and
 * showingTrackInfo unchanged.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio319018TrackInfoErrorTask implements Runnable {
	final Audio319018 outer;

    Audio319018TrackInfoErrorTask(Audio319018 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast in place of the info dialog.
        outer.removeDialog(3);
        // The Audio319018 instance serves as the toast's context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
