/*
 * Runnable for a failed lookup on an Audio319015 instance; it changes no track info fields or
 * showingTrackInfo.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that the track info could not be obtained.
 */
final class Audio319015TrackInfoErrorTask implements java.lang.Runnable {
    final Audio319015 activity;

    Audio319015TrackInfoErrorTask(Audio319015 activity) {
        this.activity=activity;
    }

    @Override
	public final void run() {
        // Removal comes before the toast is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
