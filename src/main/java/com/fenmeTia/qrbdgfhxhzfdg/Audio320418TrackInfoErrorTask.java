/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text, leaving every track-info field and showingTrackInfo as they were.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320418TrackInfoErrorTask implements Runnable {
    Audio320418TrackInfoErrorTask(Audio320418 audio) {
        this.audio = audio;
    }

    /**
     * Must run on the UI thread because it removes a dialog and shows a Toast. No track-info
     * dialog is opened.
     */
    @Override
    public final void run() {
        audio.removeDialog(3); // waiting for track info

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio320418 audio;
}
