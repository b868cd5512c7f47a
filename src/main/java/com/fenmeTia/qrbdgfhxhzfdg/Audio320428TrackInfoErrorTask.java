package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320428TrackInfoErrorTask
	implements Runnable
{

	final Audio320428 this$0;

	Audio320428TrackInfoErrorTask(Audio320428 audio320428)
	{
		this$0 = audio320428;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
