/*
 * Links a stream metadata fetch back to Audio320313: onTrackInfo forwards the result together with
 * the item bound at construction, and onError keeps the reported text in the owner's lastBadHtml
 * so it can be checked later.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Download listener tied to one AudioItem; it hands the result to showTrackInfo for that item.
 */
final class Audio320313MetadataListener
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackMetadata trackresult)
	{
		owner.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// The message is kept only for codes -3 and -1; all other codes are ignored.
		if(i != -3 && i != -1)
			return;
		owner.lastBadHtml = s;
	}

	final Audio320313 owner;
	final AudioItem item;

	Audio320313MetadataListener(Audio320313 owner, AudioItem audioItem)
	{
		super();
		this.owner = owner;
		item = audioItem;
	}
}
