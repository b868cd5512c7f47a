/*
 * Runnable that clears dialog 3 on the owner and then shows a long toast built from the
 * unable_to_get_track_info string resource.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio319030TrackInfoErrorTask implements Runnable {

    Audio319030TrackInfoErrorTask(Audio319030 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio319030 owner;
}
