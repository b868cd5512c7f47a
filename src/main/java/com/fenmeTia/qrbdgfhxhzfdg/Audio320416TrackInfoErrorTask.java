package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320416TrackInfoErrorTask implements Runnable {
    final Audio320416 this$0;
    
    Audio320416TrackInfoErrorTask(final Audio320416 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
