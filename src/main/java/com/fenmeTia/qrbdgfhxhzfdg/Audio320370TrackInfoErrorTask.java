/*
 * A Runnable that closes dialog 3 on an Audio320370 owner and reports in a long toast that track
 * info could not be retrieved.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320370TrackInfoErrorTask
    implements Runnable
{

    final Audio320370 owner;

    Audio320370TrackInfoErrorTask(Audio320370 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
