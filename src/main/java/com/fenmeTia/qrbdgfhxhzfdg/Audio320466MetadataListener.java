/*
 * Sends a track lookup's outcome to its Audio320466 activity. Results go to showTrackInfo with the
 * item they were requested for, and error text may be kept in lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320466MetadataListener implements TrackInfoListener
{

	final Audio320466	owner;
	final AudioItem		item;

	Audio320466MetadataListener(Audio320466 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errcode)
	{
		// Only errors -1 and -3 keep the returned HTML on the owner; other codes are ignored.
		if (errcode == -1 || errcode == -3)
		{
			owner.lastBadHtml = html;
		}
	}
}
