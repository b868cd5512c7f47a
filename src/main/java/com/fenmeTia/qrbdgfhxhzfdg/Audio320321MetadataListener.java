/*
 * Passes the result of one metadata lookup back to Audio320321: a result goes to showTrackInfo
 * together with the bound item, and an error only records its message in lastErrorHtml, and only
 * for codes -1 and -3.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Bound to one AudioItem, so the fetched result reaches audio paired with the item it was
 * requested for.
 */
final class Audio320321MetadataListener implements TrackInfoListener
{
	final Audio320321 audio;
	final AudioItem item;

	Audio320321MetadataListener(Audio320321 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackresult)
	{
		audio.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String html, int code)
	{
		// only error codes -1 and -3 keep their message
		switch (code)
		{
		case -1: 
		case -3: 
			audio.lastErrorHtml = html;
			return;
		}
	}
}
