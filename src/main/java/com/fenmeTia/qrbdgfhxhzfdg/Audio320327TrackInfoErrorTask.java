package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320327TrackInfoErrorTask implements Runnable {
    final /* synthetic */ Audio320327 this$0;

    Audio320327TrackInfoErrorTask(Audio320327 audio320327) {
        this.this$0 = audio320327;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
