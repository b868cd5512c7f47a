/*
 * Runnable for a failed track info lookup on Audio320274; showingTrackInfo keeps whatever value it
 * had, and Audio320274 itself is the toast's Context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320274TrackInfoErrorTask implements Runnable {
    final  Audio320274 audio;

    Audio320274TrackInfoErrorTask(Audio320274 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. No track info fields are changed.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
