/*
 * Runnable for the failed-fetch path of Audio320431: it closes dialog 3 and tells the user with a
 * long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320431TrackInfoErrorTask implements Runnable {
    final Audio320431 owner;

    Audio320431TrackInfoErrorTask(final Audio320431 owner) {
        this.owner = owner;
    }
    
    /**
     * Leaves the info fields and showingTrackInfo untouched. It only removes dialog 3 and shows
     * a toast.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // owner also serves as the Context for the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
