/*
 * Passes a lookup outcome for one fixed item to Audio320425: results go with the item to
 * showTrackInfo, and onError may store the returned text in lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320425MetadataListener implements TrackInfoListener
{
	final Audio320425 owner;
	final AudioItem item;

	Audio320425MetadataListener(Audio320425 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata)
	{
		owner.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String badHtml, int responseCode)
	{
		// Only response codes -3 and -1 keep the error text in owner.lastBadHtml; other errors are
		// dropped.
		if (responseCode == -3 || responseCode == -1)
			owner.lastBadHtml = badHtml;
	}
}
