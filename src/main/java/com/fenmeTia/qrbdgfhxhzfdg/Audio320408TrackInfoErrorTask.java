/*
 * A Runnable that ends a track-info request in failure: it removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast, with the owner as the Context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320408TrackInfoErrorTask implements Runnable
{
    final Audio320408 owner;
    
    Audio320408TrackInfoErrorTask(Audio320408 audio)
    {
        owner = audio;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first so the toast is not
        // hidden behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
