package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio320403TrackInfoErrorTask implements Runnable {
    final Audio320403 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                1).show();
    }

    Audio320403TrackInfoErrorTask(Audio320403 activity) {
        owner = activity;
    }
}
