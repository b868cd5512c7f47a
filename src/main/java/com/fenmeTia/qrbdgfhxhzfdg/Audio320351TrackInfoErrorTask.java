/*
 * Runnable for a failed lookup on Audio320351; it only removes dialog 3 and shows a long toast, so
 * the track info fields keep their previous values.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320351TrackInfoErrorTask implements Runnable {
    final Audio320351 outer;

    Audio320351TrackInfoErrorTask(Audio320351 owner) {
        outer = owner;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
