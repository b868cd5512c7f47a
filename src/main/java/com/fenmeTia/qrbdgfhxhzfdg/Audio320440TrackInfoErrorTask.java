/*
 * Runnable that ends a failed track info request on the owner. It closes dialog 3 and shows a long
 * toast with the unable_to_get_track_info text.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/* package */final class Audio320440TrackInfoErrorTask implements Runnable {
    final Audio320440 audio;

    Audio320440TrackInfoErrorTask(Audio320440 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
