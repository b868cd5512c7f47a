/*
 * Passes each fetch result for one AudioItem straight to Audio320284.showTrackInfo on the calling
 * thread, and on failure may record the given text in lastBadHtml. The listener shows no dialog
 * and posts nothing itself.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

// Shows the downloaded metadata of a track, or keeps the response of a failed download
final class Audio320284MetadataListener implements TrackInfoListener {
	final Audio320284 audio;
	final AudioItem item;
	
	Audio320284MetadataListener(Audio320284 act, AudioItem aItem) {
		audio = act;
		item = aItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String val, int status) {
		// only the responses of these two failure codes are kept
		if (status == -3 || status == -1) {
			// Replaces any earlier kept response; other failure codes leave it unchanged.
			audio.lastBadHtml = val;
		}
	}
}
