/*
 * Holds only an Audio320294 owner. Running it closes the owner's progress dialog and shows the
 * failure text as a long toast, and it touches no track fields.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Drops dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio320294TrackInfoErrorTask implements Runnable {
    private final Audio320294 owner;

    Audio320294TrackInfoErrorTask(Audio320294 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
