/*
 * Runnable for an Audio320464 activity that closes dialog 3 and reports unable_to_get_track_info.
 * It touches a dialog and shows a toast, so it must run on the UI thread.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320464TrackInfoErrorTask implements Runnable {
    
    final Audio320464 owner;
    
    Audio320464TrackInfoErrorTask(Audio320464 activity) {
        super();
        owner = activity;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is dismissed, and only a long toast is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
