/*
 * Runnable that handles a failed track info lookup for Audio320276. It writes no trackInfo field
 * and does not touch showingTrackInfo; Audio320276 serves as the toast's Context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320276TrackInfoErrorTask implements Runnable
{
    final Audio320276 owner;

    Audio320276TrackInfoErrorTask(Audio320276 owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows a long toast in place of the track info.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
