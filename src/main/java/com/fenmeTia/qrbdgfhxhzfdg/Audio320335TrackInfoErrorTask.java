/*
 * Reports a failed Audio320335 lookup with a long toast after removing dialog 3; no track info
 * field or showingTrackInfo is changed, and dialog 2 is not shown.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320335TrackInfoErrorTask implements Runnable {

    Audio320335TrackInfoErrorTask(Audio320335 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dismisses dialog 3.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio320335 owner;
}
