/*
 * Runnable that ends a failed lookup on an Audio320303: dialog 3 is closed and a long failure
 * toast is shown in place of dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320303TrackInfoErrorTask implements Runnable {
    final Audio320303 audio;

    Audio320303TrackInfoErrorTask(Audio320303 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
