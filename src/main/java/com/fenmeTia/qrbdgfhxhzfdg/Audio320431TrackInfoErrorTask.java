package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320431TrackInfoErrorTask implements Runnable {
    final Audio320431 this$0;

    Audio320431TrackInfoErrorTask(final Audio320431 this$0) {
        this.this$0 = this$0;
    }
    
    /**
     * Leaves the info fields and showingTrackInfo untouched. It only removes dialog 3 and shows
     * a toast.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
