package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320436$16 implements Downloader.ResultListener
{

	Audio320436$16( Audio320436 audio320436, AudioItem audioitem )
	{
		this$0 = audio320436;
		item = audioitem;
	}

	@Override
	public final void OnResult( TrackResult trackresult )
	{
		// Forwards the result together with the item this listener was created for.
		Audio320436.access$3100( this$0, item, trackresult );
	}

	@Override
	public final void OnError( String s, int i )
	{
		// Only these error codes record the returned html.
		if ( i != -3 && i != -1 )
			return;
		// Other error codes leave lastBadHtml holding its earlier value.
		this$0.lastBadHtml = s;
	}

	final Audio320436 this$0;

	final AudioItem item;
}
