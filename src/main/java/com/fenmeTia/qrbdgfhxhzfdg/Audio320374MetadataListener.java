/*
 * Callback handed to the stream metadata task that Audio320375 starts for live tracks in
 * onPrepareDialog. A result goes to the outer activity's showTrackInfo together with the item
 * given at construction. An error stores its message in lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320374MetadataListener implements TrackInfoListener {
	final Audio320374 outer;
	final AudioItem item;

	Audio320374MetadataListener(final Audio320374 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
		if (errorCode == -3) {
			outer.lastBadHtml = message;
		} else if (errorCode == -1) {
			outer.lastBadHtml = message;
		}
	}
}
