/*
 * Runnable for a failed track info lookup on an Audio319014 instance; it leaves all track info
 * fields and showingTrackInfo as they were.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Removes the track info progress dialog and shows a simple error toast message.
 */
final class Audio319014TrackInfoErrorTask implements Runnable
{
    final Audio319014 activity;

    Audio319014TrackInfoErrorTask(Audio319014 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first so it does not stay up behind the toast.
        activity.removeDialog(3);

        // The toast uses LENGTH_LONG and takes the Audio319014 instance as its context.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
