/*
 * Used when a track-info request fails: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Toast.makeText needs a thread with a Looper, so run this on one such as the UI thread.
 */
final class Audio320375TrackInfoErrorTask implements Runnable
{
    final Audio320375 owner;
    
    Audio320375TrackInfoErrorTask(final Audio320375 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
