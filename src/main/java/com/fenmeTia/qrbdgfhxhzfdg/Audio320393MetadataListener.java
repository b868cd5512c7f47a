/*
 * Pairs an AudioItem with the Audio320393 activity, so the item-free lookup result can be passed
 * to showTrackInfo together with that item. On an error, the text in lastBadHtml is the only thing
 * that can change.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320393MetadataListener implements TrackInfoListener {
	final Audio320393 outer;
	final AudioItem item;

	Audio320393MetadataListener(Audio320393 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 store the html on the outer object. All other codes are ignored.
		switch (code) {
		default:
			return;
		case -3:
			// fall through
		case -1:
			this.outer.lastBadHtml = html;
		}
	}
}
