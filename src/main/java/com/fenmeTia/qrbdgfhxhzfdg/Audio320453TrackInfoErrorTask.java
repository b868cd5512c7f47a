/*
 * Runnable that holds only an Audio320453. It is run to end a failed track-info lookup on that
 * activity.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
final class Audio320453TrackInfoErrorTask implements Runnable {
    final Audio320453 activity;

    Audio320453TrackInfoErrorTask(Audio320453 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
