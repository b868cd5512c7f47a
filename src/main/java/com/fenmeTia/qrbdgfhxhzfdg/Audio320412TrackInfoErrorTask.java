/*
 * A Runnable that removes dialog 3 and then shows the unable_to_get_track_info string in a long
 * toast tied to the Audio320412 owner.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320412TrackInfoErrorTask implements Runnable {
    final Audio320412 owner;

    
    Audio320412TrackInfoErrorTask(Audio320412 _owner) {
        owner = _owner;
    }

    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
