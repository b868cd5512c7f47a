/*
 * Runnable that ends a failed track-info lookup on an Audio320308 by closing dialog 3 and showing
 * a long toast in place of dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320308TrackInfoErrorTask implements Runnable {
    final Audio320308 owner;

    Audio320308TrackInfoErrorTask(Audio320308 radioLauncher) {
        this.owner = radioLauncher;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
