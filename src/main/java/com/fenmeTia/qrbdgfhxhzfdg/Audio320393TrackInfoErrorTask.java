package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320393TrackInfoErrorTask implements Runnable {
	final Audio320393 outer;

	Audio320393TrackInfoErrorTask(Audio320393 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
