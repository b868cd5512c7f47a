/*
 * Runnable run for a failed track info lookup. It removes the owner's dialog 3 and shows a long
 * toast, and leaves every track info field unchanged.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320364TrackInfoErrorTask implements java.lang.Runnable {
    final Audio320364 owner;

    Audio320364TrackInfoErrorTask(final Audio320364 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }
}
