package com.fenmeTia.player;

import android.widget.Toast;

final class PlayerActivity$19 implements Runnable 
{
	final PlayerActivity activity;
	
	PlayerActivity$19(final PlayerActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		// Removes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
