/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows a long toast, leaving the
 * owner's track-info fields and dialog 2 alone.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320424TrackInfoErrorTask
implements Runnable
{
    final Audio320424 activity;

    @Override
    public final void 
    run()
    {
        // Dialog 3 is removed before the failure toast is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio320424TrackInfoErrorTask(Audio320424 audio)
    {
        activity = audio;
    }
}
