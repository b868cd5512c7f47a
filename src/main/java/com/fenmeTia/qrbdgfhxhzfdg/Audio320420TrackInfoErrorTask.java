package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320420TrackInfoErrorTask implements Runnable {

    Audio320420TrackInfoErrorTask(Audio320420 activity) {
        super();
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio320420 this$0;
}
