/*
 * Runnable that removes dialog 3 on the owning Audio319033 and then shows a long toast of the
 * unable_to_get_track_info string.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

// Tells the user that the track info could not be retrieved.

final class Audio319033TrackInfoErrorTask
        implements Runnable {
    final Audio319033 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio319033TrackInfoErrorTask(Audio319033 audio033) {
        audio = audio033;
    }
}
