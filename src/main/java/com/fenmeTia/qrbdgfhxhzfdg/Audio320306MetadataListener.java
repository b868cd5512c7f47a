/*
 * Passes track-info callbacks for one item to its Audio320306 owner. A result goes with the item
 * to showTrackInfo, and an error can at most set lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320306MetadataListener implements TrackInfoListener {
	
	final Audio320306 owner;
	final AudioItem item;
	
	Audio320306MetadataListener(final Audio320306 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(final String html, final int code) {
		// Only error codes -3 and -1 keep the message text in lastBadHtml; other codes are
		// ignored.
		if (code == -3 || code == -1) {
			this.owner.lastBadHtml = html;
		}
	}
	
	@Override
	public final void onTrackInfo(final TrackMetadata trackResult) {
		this.owner.showTrackInfo(this.item, trackResult);
	}
}
