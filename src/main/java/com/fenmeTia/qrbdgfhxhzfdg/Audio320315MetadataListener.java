/*
 * Stream metadata callback bound to one Audio320315 and one AudioItem: a result, null included,
 * goes unchanged to showTrackInfo with that item, while an error only updates lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Forwards download results for one item back to the activity.
 */
final class Audio320315MetadataListener implements TrackInfoListener {

	final Audio320315 audio;
	final AudioItem item;

	Audio320315MetadataListener(Audio320315 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes record the URL; all other error codes are ignored.
		if ((code == -3) || (code == -1)) {
			audio.lastBadHtml = url;
		}
	}
}
