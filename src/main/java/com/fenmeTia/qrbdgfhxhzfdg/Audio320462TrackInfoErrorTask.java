/*
 * Ends a track lookup on an Audio320462 activity without showing any info: dialog 3 is removed and
 * a long toast with unable_to_get_track_info appears.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320462TrackInfoErrorTask implements Runnable {
    final Audio320462 activity;

    Audio320462TrackInfoErrorTask(Audio320462 owner) {
        this.activity = owner;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
