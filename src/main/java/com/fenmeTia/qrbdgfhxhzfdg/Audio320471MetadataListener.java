/*
 * Pairs each stream metadata outcome with the item the fetch was started for, since onTrackInfo
 * receives only the result. A result, null included, is passed on unchanged together with that
 * item.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Passes the fetched result for one item to the activity; errors only keep the message for two
 * codes.
 */
final class Audio320471MetadataListener implements TrackInfoListener {
	final Audio320471 audio;
	final AudioItem item;
	
	Audio320471MetadataListener(Audio320471 instance, AudioItem item) {
		this.audio = instance;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackResult) {
		audio.showTrackInfo(item, trackResult);
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// only these error codes carry the bad page content
		switch (errorCode) {
			// Any other code leaves lastBadHtml unchanged.
			case -3:
			case -1:
				audio.lastBadHtml = errorMessage;
		}
	}
}
