/*
 * Runnable for the failure path. Unlike the show task it writes no track info fields and leaves
 * showingTrackInfo alone, so only the toast remains visible.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be obtained.
 */
final class Audio319028TrackInfoErrorTask implements Runnable {

    final Audio319028 audio;

    Audio319028TrackInfoErrorTask(Audio319028 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
