package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Toast.makeText needs a thread with a Looper, so run this on one such as the UI thread.
 */
final class Audio320375TrackInfoErrorTask implements Runnable
{
    final Audio320375 this$0;
    
    Audio320375TrackInfoErrorTask(final Audio320375 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
