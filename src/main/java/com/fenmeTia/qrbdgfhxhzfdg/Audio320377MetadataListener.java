/*
 * Listener for a stream metadata lookup tied to one AudioItem. A result goes to the owner's
 * showTrackInfo together with that item, and an error with code -3 or -1 stores its message in the
 * owner's lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Routes a download result to the track info display.
 */
final class Audio320377MetadataListener implements TrackInfoListener {
	final Audio320377 owner;
	final AudioItem item;
	
	Audio320377MetadataListener(Audio320377 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {

        this.owner.showTrackInfo(this.item, result);

	}

	@Override
	public final void onError(String message, int responseCode) {

		// Only codes -3 and -1 keep the message. Other errors are dropped.
		if ((responseCode == -3) || (responseCode == -1))
			this.owner.lastBadHtml = message;

	}

}
