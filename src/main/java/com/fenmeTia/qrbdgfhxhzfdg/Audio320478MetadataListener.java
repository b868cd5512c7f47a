/*
 * Hands the outcome of a track info request for one AudioItem to Audio320478. A result goes to
 * showTrackInfo with the item, and the text of a -3 or -1 error is stored in bad_7_html_.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Sends a track download result on to Audio320478.
 */
final class Audio320478MetadataListener implements TrackInfoListener {
	final Audio320478 outer;
	final AudioItem item;
	
	Audio320478MetadataListener(Audio320478 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String text, int code) {
		// keep the text for result codes -3 and -1
		if (code == -3 || code == -1) {
			// Other failure codes leave lastBadHtml unchanged.
			this.outer.bad_7_html_ = text;
		}
	}
}
