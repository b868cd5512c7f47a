package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320436TrackInfoErrorTask implements Runnable
{

	Audio320436TrackInfoErrorTask( Audio320436 audio320436 )
	{
		this$0 = audio320436;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText( this$0, R.string.unable_to_get_track_info, 1 ).show();
	}

	final Audio320436 this$0;
}
