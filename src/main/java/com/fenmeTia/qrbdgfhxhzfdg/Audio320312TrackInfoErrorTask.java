package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320312TrackInfoErrorTask implements Runnable {
    final Audio320312 this$0;

    Audio320312TrackInfoErrorTask(Audio320312 audio320312) {
        this.this$0 = audio320312;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
