package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320288TrackInfoErrorTask implements Runnable {
	    @Override
	    public final void run() {
	        owner.removeDialog(3);
	        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open
	        // behind the message.
	        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	    }
	
	    final Audio320288 owner;
	
	    Audio320288TrackInfoErrorTask(Audio320288 activity) {
	        owner = activity;
	    }
	}
