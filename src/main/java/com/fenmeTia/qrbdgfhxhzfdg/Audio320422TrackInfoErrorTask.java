package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320422TrackInfoErrorTask implements Runnable {
    final Audio320422 this$0;

    Audio320422TrackInfoErrorTask(Audio320422 audio320422) {
        this.this$0 = audio320422;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
