package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320464TrackInfoErrorTask implements Runnable {
    
    final Audio320464 this$0;
    
    Audio320464TrackInfoErrorTask(Audio320464 audio320464) {
        super();
        this$0 = audio320464;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is dismissed, and only a long toast is shown.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
