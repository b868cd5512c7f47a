/*
 * Runnable holding only the Audio320388 activity. It reports a failed lookup without touching any
 * track-info field, so those keep the values of the last item shown.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320388TrackInfoErrorTask implements Runnable {
	final Audio320388 outer;

	Audio320388TrackInfoErrorTask(Audio320388 owner) {
		outer = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure as a long toast.
		outer.removeDialog(3);

		Toast toast = Toast.makeText(
			outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG);
		toast.show();
	}
}
