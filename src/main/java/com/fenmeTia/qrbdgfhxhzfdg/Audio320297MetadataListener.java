/*
 * Ties one AudioItem to track-info callbacks on audio. A successful lookup goes with that item to
 * audio.showTrackInfo, while an error can at most store its response text on audio.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320297MetadataListener implements TrackInfoListener {

	final Audio320297 audio;

	final AudioItem item;

	Audio320297MetadataListener(Audio320297 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String response, int errorCode) {
		// Only error codes -3 and -1 keep the response text. Every other code is ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		audio.lastBadHtml = response;
	}
}
