package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320430TrackInfoErrorTask implements Runnable {

    final Audio320430 this$0;

    Audio320430TrackInfoErrorTask(final Audio320430 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        // Removes dialog 3 before the toast so the progress dialog does not stay open.
        this$0.removeDialog(3);
        Toast
            .makeText(this$0,
                      R.string.unable_to_get_track_info,
                      Toast.LENGTH_LONG).show();
    }
}
