/*
 * Runnable that ends a failed track-info lookup on an Audio320305 with a long toast, read from
 * unable_to_get_track_info, instead of dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320305TrackInfoErrorTask implements Runnable
{
    final Audio320305 outer;

    Audio320305TrackInfoErrorTask(final Audio320305 owner) {
        this.outer = owner;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast is shown.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
