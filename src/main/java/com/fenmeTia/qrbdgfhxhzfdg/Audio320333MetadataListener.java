/*
 * Each instance is bound to the AudioItem given at construction, so showTrackInfo always receives
 * that item alongside the result, which may be null.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Passes download results on to the activity and keeps error text for some codes.
 */
final class Audio320333MetadataListener implements TrackInfoListener
{
	final com.fenmeTia.qrbdgfhxhzfdg.AudioItem item;
	final Audio320333 activity;
	
	Audio320333MetadataListener(Audio320333 audio, com.fenmeTia.qrbdgfhxhzfdg.AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}


	@Override
	public void onTrackInfo(TrackMetadata result)
	{
		activity.showTrackInfo(item, result);
	}

	
	@Override
	public void onError(String text, int code)
	{
		// Only codes -3 and -1 store the text in lastBadHtml. Any other code is ignored.
		switch (code)
		{
		case -3:
		case -1:
			// For example, onError(text, -1) replaces lastBadHtml with text, while onError(text,
			// -2) leaves it as it was.
			activity.lastBadHtml = text;
			break;
		}
	}
}
