/*
 * Routes the track info result for one AudioItem to Audio320480.showTrackInfo, together with that
 * item. On error states -3 and -1 the error text is kept in lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Receives the track-info request result for one item.
 */
final class Audio320480MetadataListener implements TrackInfoListener
{
	final Audio320480 owner;
	final AudioItem item;
	
	Audio320480MetadataListener(Audio320480 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
	
	@Override
	public final void onError(String err, int state)
	{
		// Only error states -3 and -1 keep the error text. Others are ignored.
		if (state == -3 || state == -1)
			owner.lastBadHtml = err;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackinfo)
	{
		owner.showTrackInfo(item, trackinfo);
	}
}
