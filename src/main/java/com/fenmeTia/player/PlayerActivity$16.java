package com.fenmeTia.player;

/**
 * Passes downloaded metadata on to the activity for this item.
 */
final class PlayerActivity$16 implements MetadataDownloader.DownloadListener 
{
	final PlayerActivity activity;
	final AudioItem item;
	
	PlayerActivity$16(final PlayerActivity activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(final TrackMetadata metadata)
	{
		PlayerActivity.access$3100(this.activity, this.item, metadata);
	}
	
	@Override
	public final void onError(final String str, final int n)
	{
		// Only codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
		if (n == -3 || n == -1)
		{
			this.activity.lastBadHtml = str;
		}
	}
}
