/*
 * Runnable for a failed track info lookup on an Audio319016 instance; it leaves the track info
 * fields and showingTrackInfo untouched and shows no dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio319016TrackInfoErrorTask implements Runnable {
    Audio319016TrackInfoErrorTask(Audio319016 owner) {
        this.owner = owner;
    } // end Audio319016TrackInfoErrorTask(Audio319016)

    @Override
    public final void run() {
    	// Dialog 3 goes before the toast.
    	owner.removeDialog(3);
        // Removes dialog 3 and reports the failure in a long toast.
        Toast.makeText(owner,R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    } // end run()
    
    private final Audio319016 owner;
} // end class Audio319016TrackInfoErrorTask
