/*
 * Runnable tied to one owner activity. It touches none of the track info fields, so the values
 * from any earlier lookup stay as they were.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info cannot be fetched.
 */
final class Audio320359TrackInfoErrorTask
        implements Runnable
{
    final Audio320359 owner;

    Audio320359TrackInfoErrorTask(Audio320359 activity)
    {
        this.owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
