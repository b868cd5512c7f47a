/*
 * Ends a failed track-info load on Audio320288 by dropping dialog 3 and showing a long message. It
 * touches none of the owner's track-info fields or its showing flag.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320288TrackInfoErrorTask implements Runnable {
	    @Override
	    public final void run() {
	        owner.removeDialog(3);
	        // Dialog 3 is removed first so it does not stay open behind the message.
	        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	
	    final Audio320288 owner;
	
	    Audio320288TrackInfoErrorTask(Audio320288 activity) {
	        owner = activity;
	    }
	}
