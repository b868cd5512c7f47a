/*
 * Runnable for a failed lookup on an Audio319017 instance; no track info field or showingTrackInfo
 * is changed, and dialog 2 is not shown.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Dismisses dialog 3 first, then reports the failure with a long toast.
 */
final class Audio319017TrackInfoErrorTask implements Runnable {
    final Audio319017 owner;
    Audio319017TrackInfoErrorTask(Audio319017 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
