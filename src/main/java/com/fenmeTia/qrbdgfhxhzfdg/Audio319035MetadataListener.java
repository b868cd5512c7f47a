/*
 * Passes a metadata result for one item, null included, straight to the owner's showTrackInfo. On
 * error it may record the error text in the owner's lastBadHtml and shows nothing itself.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319035MetadataListener implements TrackInfoListener {
	final AudioItem item;
	final Audio319035 outer;
	
	Audio319035MetadataListener(Audio319035 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only error codes -3 and -1 record lastBadHtml. Any other code is ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		outer.lastBadHtml = error;
	}
}
