/*
 * Passes the outcome of a metadata request for one AudioItem to Audio320439. Results go to
 * owner.showTrackInfoAsync with the bound item, while some failures update owner.lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/** Callback called when the result from getting metadata is returned. */
final class Audio320439MetadataListener implements TrackInfoListener {

	Audio320439MetadataListener(Audio320439 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		owner.showTrackInfoAsync(item, result);
	}

	@Override
	public final void onError(String json, int errorCode) {
		// Only codes -3 and -1 keep the response in owner.lastBadHtml. Every other code is
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
			// Keep the response for these error codes.
			owner.lastBadHtml = json;
			break;
		}
	}

	/**
	 * Both fields are final and set once at construction, so each listener reports for exactly one
	 * owner and item.
	 */
	final Audio320439 owner;
	final AudioItem item;
}
