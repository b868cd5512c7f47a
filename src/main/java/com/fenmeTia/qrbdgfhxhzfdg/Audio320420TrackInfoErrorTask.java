/*
 * Runnable for a failed lookup: it closes dialog 3 and shows a long toast, without opening dialog
 * 2 or changing any track-info field.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320420TrackInfoErrorTask implements Runnable {

    Audio320420TrackInfoErrorTask(Audio320420 activity) {
        super();
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio320420 owner;
}
