package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320383TrackInfoErrorTask
    implements Runnable
{
    final Audio320383 this$0;

    Audio320383TrackInfoErrorTask(Audio320383 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
