/*
 * Connects one track lookup to an Audio320467 activity and the item it was started for. Both
 * references are final, so a listener serves exactly one request, and a new lookup needs a new
 * listener.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Passes downloaded metadata on to the activity for this item.
 */
final class Audio320467MetadataListener implements TrackInfoListener 
{
	final Audio320467 activity;
	final AudioItem item;
	
	Audio320467MetadataListener(final Audio320467 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackMetadata metadata)
	{
		this.activity.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(final String html, final int code)
	{
		// Only codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
		if (code == -3 || code == -1)
		{
			this.activity.lastBadHtml = html;
		}
	}
}
