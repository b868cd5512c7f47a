/*
 * Runnable for a failed track info fetch in Audio320282: it closes dialog 3 and shows a long
 * toast, leaving the trackInfo fields and showingTrackInfo unchanged.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320282TrackInfoErrorTask
    implements Runnable
{

    Audio320282TrackInfoErrorTask(Audio320282 activity)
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

    private final Audio320282 owner;
}
