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
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
