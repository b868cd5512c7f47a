/*
 * A Runnable for a failed lookup: it removes dialog 3 from the Audio320413 owner and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320413TrackInfoErrorTask implements Runnable {
    final Audio320413 owner;
    
    Audio320413TrackInfoErrorTask(final Audio320413 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
