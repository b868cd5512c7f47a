package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320444MetadataListener
	implements TrackInfoListener
{
	final Audio320444 this$0;
	final AudioItem val$item;
	
	Audio320444MetadataListener(Audio320444 audio320444, AudioItem audioitem)
	{
		super();
		this$0 = audio320444;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata)
	{
		this$0.showTrackInfo(val$item, metadata);
	}
	
	/**
	 * Keeps the html only for statuses -3 and -1. Every other status is ignored.
	 */
	@Override
	public final void onError(String html, int status)
	{
		if ((status == -3) || (status == -1))
		{
			this$0.lastHtml = html;
		}
	}
}
