/*
 * A Runnable that removes dialog 3 from the Audio320414 owner and then shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320414TrackInfoErrorTask implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio320414 audio;

    Audio320414TrackInfoErrorTask(Audio320414 owner)
    {
        audio = owner;
    }
}
