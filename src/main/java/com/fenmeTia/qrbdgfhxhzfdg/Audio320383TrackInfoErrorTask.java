/*
 * Runnable bound to one Audio320383 that reports a failed track-info lookup by removing dialog 3
 * and showing a long unable_to_get_track_info toast.
 */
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
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
