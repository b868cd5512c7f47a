/*
 * Runnable bound to one Audio320380 that ends a failed track-info lookup by removing dialog 3 and
 * showing the unable_to_get_track_info text as a long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320380TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio320380TrackInfoErrorTask(Audio320380 activity)
    {
        owner = activity;
    }

    private final Audio320380 owner;
}
