package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio319032TrackInfoErrorTask implements Runnable {
    final /* synthetic */ Audio319032 this$0;

    Audio319032TrackInfoErrorTask(Audio319032 audio319032) {
        this.this$0 = audio319032;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
