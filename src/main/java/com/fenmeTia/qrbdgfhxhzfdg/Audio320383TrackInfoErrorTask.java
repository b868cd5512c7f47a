package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320383TrackInfoErrorTask
    implements Runnable
{
    final Audio320383 owner;

    Audio320383TrackInfoErrorTask(Audio320383 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
