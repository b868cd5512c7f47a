/*
 * Holds an Audio320406 and one AudioItem. A result is passed unchanged to showTrackInfoDialog, and
 * an error may leave its HTML in lastBadHtml on the activity.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Asynchronous callback that shows the track info dialog for an item once
 * its track result arrives.
 */
final class Audio320406MetadataListener implements TrackInfoListener {
	private final AudioItem item;
	/**
	 * The activity that receives the result. It is set once in the constructor.
	 */
	private final Audio320406 audio;
	Audio320406MetadataListener(Audio320406 alaf, AudioItem it) {
		audio = alaf;
		item = it;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		audio.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 record the HTML in audio.lastBadHtml. Other codes are ignored
		// and show nothing.
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
}
