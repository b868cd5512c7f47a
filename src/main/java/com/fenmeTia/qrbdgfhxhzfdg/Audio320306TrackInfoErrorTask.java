package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320306TrackInfoErrorTask implements Runnable {
	
	final Audio320306 this$0;
	
	Audio320306TrackInfoErrorTask(final Audio320306 this$0) {
		super();
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Closes dialog 3; duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
