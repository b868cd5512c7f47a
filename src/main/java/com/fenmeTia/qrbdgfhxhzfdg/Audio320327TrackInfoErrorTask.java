/*
 * Ends a failed Audio320327 lookup by removing dialog 3 and showing a long toast, leaving the
 * track info fields and showingTrackInfo untouched.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320327TrackInfoErrorTask implements Runnable {
    final Audio320327 owner;

    Audio320327TrackInfoErrorTask(Audio320327 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
