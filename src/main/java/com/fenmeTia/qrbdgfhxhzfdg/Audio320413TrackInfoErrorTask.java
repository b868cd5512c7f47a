package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320413TrackInfoErrorTask implements Runnable {
    final Audio320413 this$0;
    
    Audio320413TrackInfoErrorTask(final Audio320413 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
