/*
 * A Runnable for a failed lookup on the Audio320416 owner: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320416TrackInfoErrorTask implements Runnable {
    final Audio320416 owner;
    
    Audio320416TrackInfoErrorTask(final Audio320416 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
