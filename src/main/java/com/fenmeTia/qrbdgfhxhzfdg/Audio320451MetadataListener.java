/*
 * Binds one Audio320451 and one AudioItem, so a metadata result reaches showTrackInfo with the
 * right item. Errors with qualifying codes leave their text in the owner's lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320451MetadataListener
	implements TrackInfoListener
{
	final Audio320451			audio;
	final AudioItem			item;



	Audio320451MetadataListener(Audio320451 owner, AudioItem audioItem)
	{
		audio = owner;
		item = audioItem;
	}



	@Override
	public void onTrackInfo(TrackMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}



	@Override
	public void onError(String html, int errNo)
	{
		// The response text is kept only for error codes -3 and -1. Other errors are ignored.
		if (errNo == -3	||
				errNo == -1)
		{
			audio.lastBadHtml = html;
		}
	}
}
