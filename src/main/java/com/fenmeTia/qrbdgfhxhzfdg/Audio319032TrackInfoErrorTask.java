/*
 * Runnable that removes dialog 3 from the owner and then reports the failure with a long toast of
 * unable_to_get_track_info.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio319032TrackInfoErrorTask implements Runnable {
    final Audio319032 owner;

    Audio319032TrackInfoErrorTask(Audio319032 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
