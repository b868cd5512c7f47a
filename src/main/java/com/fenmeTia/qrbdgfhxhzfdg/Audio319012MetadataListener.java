/*
 * Receives track info callbacks for one fixed item: a result goes straight to showTrackInfo on the
 * Audio319012 instance, and an error may store its HTML there.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Listener for item downloaded
 */
final class Audio319012MetadataListener implements TrackInfoListener
{
	final Audio319012 outer;
	private final AudioItem item;

	Audio319012MetadataListener(Audio319012 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result)
	{
		// The result is passed on as is, even when null.
		outer.showTrackInfo(item, result);
		
	}

	@Override
	public final void onError(String html, int errorNo) {
		// Only error numbers -3 and -1 keep the HTML on the activity. All other errors are
		// ignored.
		switch (errorNo) {
		case -3:
		case -1:
			// Save bad html
			outer.lastBadHtml = html;
			break;
		}
	}
	
}
