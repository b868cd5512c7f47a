/*
 * Error-path Runnable for Audio320433; unlike the success tasks, it touches no track-info fields
 * and leaves showingTrackInfo as it was.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audio320433TrackInfoErrorTask implements Runnable {
    final Audio320433 outer;

    Audio320433TrackInfoErrorTask(Audio320433 owner) {
        outer = owner;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
