/*
 * Runnable for the failure path of a track info request on Audio320442; it only touches the
 * activity's dialogs and a toast, leaving the trackInfo fields and showingTrackInfo unchanged.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast. No track info dialog is shown.
 */
final class Audio320442TrackInfoErrorTask implements Runnable {
    
    Audio320442TrackInfoErrorTask(Audio320442 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
    
    
    private final Audio320442 activity;
    
}
