/*
 * Runnable bound only to an Audio320470 activity: it closes dialog 3 through removeDialog and then
 * shows the unable_to_get_track_info string as a long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched. It closes dialog 3 and shows a long toast.
 */
final class Audio320470TrackInfoErrorTask implements Runnable {

    @Override
    public final void run() {

        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio320470TrackInfoErrorTask(final Audio320470 activity) {
        owner = activity;
    }

    // instance data
    final Audio320470 owner;
}
