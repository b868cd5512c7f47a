package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320370TrackInfoErrorTask
    implements Runnable
{

    final Audio320370 this$0;

    Audio320370TrackInfoErrorTask(Audio320370 audio320370)
    {
        this$0 = audio320370;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
