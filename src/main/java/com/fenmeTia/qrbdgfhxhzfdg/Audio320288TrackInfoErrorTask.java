package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320288TrackInfoErrorTask implements Runnable {
	    @Override
	    public final void run() {
	        this$0.removeDialog(3);
	        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open
	        // behind the message.
	        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	    }
	
	    final Audio320288 this$0;
	
	    Audio320288TrackInfoErrorTask(Audio320288 audio320288) {
	        this$0 = audio320288;
	    }
	}
