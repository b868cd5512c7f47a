package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info cannot be fetched.
 */
final class Audio320359TrackInfoErrorTask
        implements Runnable
{
    final Audio320359 this$0;

    Audio320359TrackInfoErrorTask(Audio320359 audio320359)
    {
        this.this$0 = audio320359;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
