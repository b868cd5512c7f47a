/*
 * Posted Runnable that ends a failed track-info request for an Audio320376 owner by removing
 * progress dialog 3 and showing a long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Runnable for an error receiving track information.
 *
 */
final class Audio320376TrackInfoErrorTask implements Runnable {

    /**
     * Reference to the Audio320376 instance that
     * instantiated this class instance.
     */
    final Audio320376 owner;

    /**
     * Constructor.
     *
     * @param _owner reference to owning Audio320376 instance
     */
    Audio320376TrackInfoErrorTask(final Audio320376 _owner) {
        owner = _owner;
    }

    @Override
    public void run() {
        // Dialog 2 is not shown and the owner's track fields are left unchanged; the toast is the
        // only sign of the failure.
        owner.removeDialog(3);
        // The owner doubles as the Context the toast needs, and the message comes from a string
        // resource.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
