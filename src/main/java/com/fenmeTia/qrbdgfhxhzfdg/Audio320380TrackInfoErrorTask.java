package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320380TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio320380TrackInfoErrorTask(Audio320380 activity)
    {
        owner = activity;
    }

    private final Audio320380 owner;
}
