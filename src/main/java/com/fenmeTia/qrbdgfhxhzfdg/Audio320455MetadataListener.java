/*
 * Forwards the outcome of a track lookup to the owning Audio320455. A result, possibly null, goes
 * to showTrackInfo together with the held item, and an error message may end up in the owner's
 * lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Passes the downloaded track result to the outer activity.
 */
final class Audio320455MetadataListener
	implements TrackInfoListener
{
	final Audio320455 outer;
	final AudioItem item;

	Audio320455MetadataListener(Audio320455 owner, AudioItem item)
	{
		outer = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String reason, int code)
	{
		// Only codes -3 and -1 record the reason. Other codes are ignored.
		if ((code == -3) || (code == -1))
			outer.lastBadHtml = reason;
	}
}
