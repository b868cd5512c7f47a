/*
 * Callback for a stream metadata lookup started for one AudioItem on the Audio320342 screen. A
 * result, null included, goes straight to owner.showTrackInfo with the captured item, and an error
 * changes the owner only through lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * The item captured at construction is passed along with every result.
 */
final class Audio320342MetadataListener implements TrackInfoListener {
	final Audio320342 owner;
	@Override
	public final void onTrackInfo(TrackMetadata trackResult) {
		owner.showTrackInfo(item, trackResult);
	}
	@Override
	public final void onError(String details, int errorCode) {
		// Only these two error codes keep the details on the owner; other codes are ignored.
		if(errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = details;
		}
	}
	Audio320342MetadataListener(final Audio320342 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	final AudioItem item;
}
