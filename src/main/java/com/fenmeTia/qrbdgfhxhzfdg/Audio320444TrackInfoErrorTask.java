package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320444TrackInfoErrorTask
	implements Runnable
{
	final Audio320444 this$0;
	
	Audio320444TrackInfoErrorTask(Audio320444 audio320444)
	{
		super();
		this$0 = audio320444;
	}
	
	@Override
	public final void run()
	{
		// Removes dialog 3 and reports the failure with a long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
