/*
 * Closes the owner's dialog 3 and reports the failure with a long toast. The owner serves both as
 * the dialog host and as the toast's Context, so this must run on the main thread.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320455TrackInfoErrorTask
	implements Runnable
{
	final Audio320455 outer;

	Audio320455TrackInfoErrorTask(Audio320455 owner)
	{
		outer = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast, so it is not left open after the failure.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
