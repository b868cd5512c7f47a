package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Drops dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio320294TrackInfoErrorTask implements Runnable {
    private final Audio320294 audio320294;

    Audio320294TrackInfoErrorTask(Audio320294 audio320294) {
        this.audio320294 = audio320294;
    }

    @Override
    public final void run() {
        this.audio320294.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio320294, R.string.unable_to_get_track_info, 1).show();
    }
}
