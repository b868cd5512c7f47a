/*
 * Runnable run when a track info lookup for Audio320280 fails. showingTrackInfo is left as it was,
 * and Audio320280 is passed as the toast's Context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320280TrackInfoErrorTask implements Runnable {
    final Audio320280 activity;

    Audio320280TrackInfoErrorTask(Audio320280 playTrackItem) {
        activity = playTrackItem;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports failure; the current track fields are left untouched.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
