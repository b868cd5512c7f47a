/*
 * Runnable that ends a failed track-info lookup on an Audio320299: it closes dialog 3 and shows a
 * long toast instead of dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

// Reports that track info could not be obtained.
final class Audio320299TrackInfoErrorTask implements Runnable
{
	/**
	 * Removes dialog 3, then reports the failure with a long toast.
	 */
	@Override
	public final void run()
    {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}

	Audio320299TrackInfoErrorTask(Audio320299 activity)
	{
		this.activity = activity;
	}

	final Audio320299 activity;
}
