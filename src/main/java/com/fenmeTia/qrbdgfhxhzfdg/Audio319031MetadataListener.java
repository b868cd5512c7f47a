/*
 * Relays metadata for one bound AudioItem to the owning Audio319031. On error, it stores the
 * passed url in the owner's lastBadHtml when the status is -3 or -1.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Result listener bound to one item. Results are handed to showTrackInfo for that item.
 */
final class Audio319031MetadataListener implements TrackInfoListener {
	final Audio319031 owner;
	final AudioItem item;
	
	Audio319031MetadataListener(Audio319031 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) { owner.showTrackInfo(item, result); }

	@Override
	public final void onError(String url, int status) {
		// Only -3 and -1 record the url in lastBadHtml. The fall-through into default just breaks.
		switch (status) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
		default:
			break;
		}
	}
}
