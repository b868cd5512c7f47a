package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320444$16
	implements StreamMetadataTask.DownloadListener
{
	final Audio320444 this$0;
	final AudioItem val$item;
	
	Audio320444$16(Audio320444 audio320444, AudioItem audioitem)
	{
		super();
		this$0 = audio320444;
		val$item = audioitem;
	}
	
	@Override
	public final void onMetadataReceived(TrackMetadata metadata)
	{
		Audio320444.access$3100(this$0, val$item, metadata);
	}
	
	/**
	 * Keeps the html only for statuses -3 and -1. Every other status is ignored.
	 */
	@Override
	public final void onDownloadStatus(String html, int status)
	{
		if ((status == -3) || (status == -1))
		{
			this$0.lastHtml = html;
		}
	}
}
