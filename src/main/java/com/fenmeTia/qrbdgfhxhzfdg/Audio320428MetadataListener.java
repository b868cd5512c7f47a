/*
 * Forwards lookup outcomes to Audio320428: a result is handed with the captured item to
 * showTrackInfo, and an error can leave the returned HTML in lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Bound to one item. Track results are shown for that item.
 */
final class Audio320428MetadataListener implements TrackInfoListener
{
	final Audio320428 owner;
	final AudioItem item;

	Audio320428MetadataListener(Audio320428 activity, AudioItem audioitem)
	{
		owner = activity;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackresult)
	{
		// trackresult is passed on as received, null included.
		owner.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String html, int errorType)
	{
		// Only error types -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
		// dropped.
		if(errorType == -3 || errorType == -1)
			owner.lastBadHtml = html;
	}
}
