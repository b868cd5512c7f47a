package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320436MetadataListener implements TrackInfoListener
{

	Audio320436MetadataListener( Audio320436 audio320436, AudioItem audioitem )
	{
		this$0 = audio320436;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo( TrackMetadata trackresult )
	{
		// Forwards the result together with the item this listener was created for.
		this$0.showTrackInfo( item, trackresult );
	}

	@Override
	public final void onError( String s, int i )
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
