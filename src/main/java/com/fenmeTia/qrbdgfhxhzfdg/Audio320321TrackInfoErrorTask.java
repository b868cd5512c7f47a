/*
 * Runnable that ends a failed track info request on Audio320321. The activity it holds owns the
 * dialog and also serves as the Context for the toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320321TrackInfoErrorTask implements Runnable
{
    final Audio320321 audio;

    Audio320321TrackInfoErrorTask(Audio320321 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast saying track info is unavailable.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
