/*
 * Bridges a lookup back to an Audio320371 owner without touching any dialog itself. The result is
 * passed with the captured item to outer.showTrackInfo, and onError can change at most
 * outer.lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Passes each result on together with the item captured when this listener was made.
 */
final class Audio320371MetadataListener implements TrackInfoListener {

	final Audio320371 outer;

	final AudioItem item;

	Audio320371MetadataListener(Audio320371 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackResult) {
		this.outer.showTrackInfo(this.item, trackResult);
	}

	@Override
	public final void onError(String html, int status) {
		// Keep the response body for status codes -3 and -1
		if ((status == -3) || (status == -1)) {
			// Other status codes leave lastBadHtml unchanged.
			outer.lastBadHtml = html;
		}
	}
}
