/*
 * Passes a lookup result for one AudioItem, null included, to the Audio320332 owner's
 * showStreamTrackInfo, and saves error text in lastBadHtml for two codes.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320332MetadataListener implements TrackInfoListener {
	final Audio320332 audio;
	final AudioItem item;

	Audio320332MetadataListener(Audio320332 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		audio.showStreamTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int code) {
		// Only codes -3 and -1 keep the error text. Every other code is ignored.
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = error;
		}
	}
}
