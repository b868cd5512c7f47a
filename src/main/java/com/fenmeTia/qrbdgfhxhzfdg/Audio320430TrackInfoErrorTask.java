/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text, without touching any track-info field.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320430TrackInfoErrorTask implements Runnable {

    final Audio320430 owner;

    Audio320430TrackInfoErrorTask(final Audio320430 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Removes dialog 3 before the toast so the progress dialog does not stay open.
        owner.removeDialog(3);
        Toast
            .makeText(owner,
                      R.string.unable_to_get_track_info,
                      Toast.LENGTH_LONG).show();
    }
}
