/*
 * Runnable for an Audio320403. run removes dialog 3 and then shows a long toast, with the activity
 * itself as the toast's context.
 */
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
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    Audio320403TrackInfoErrorTask(Audio320403 activity) {
        owner = activity;
    }
}
