package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320362TrackInfoErrorTask implements Runnable {
	final Audio320362 this$0;

	Audio320362TrackInfoErrorTask(Audio320362 audio320362) {
		this.this$0 = audio320362;
	}

	@Override
	public final void run() {
		this$0.removeDialog( 3 );
		// Duration 1 is Toast.LENGTH_LONG, shown after dialog 3 is removed.
		Toast.makeText( this$0, R.string.unable_to_get_track_info, 1 ).show();
	}
}
