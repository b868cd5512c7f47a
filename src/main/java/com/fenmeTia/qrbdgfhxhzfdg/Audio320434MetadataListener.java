/*
 * Keeps one AudioItem so that each result reaching Audio320434.showStreamTrackInfo is paired with
 * the item it was requested for. Error reporting only writes the activity's lastBadHtml field.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * A {@link TrackInfoListener} that passes the loader's result
 * back to the activity ({@link Audio320434}).
 */
final class Audio320434MetadataListener implements TrackInfoListener {
	final Audio320434 audio;
	final AudioItem item;

	Audio320434MetadataListener (Audio320434 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackMetadata result) {
		// result is forwarded without a null check.
		audio.showStreamTrackInfo (item, result);
	}

	@Override
	public final void onError (String errMsg, int errCode) {
		// Only error codes -3 and -1 are recorded on the activity.
		if (errCode == -3 || errCode == -1) {
			// Any other code is dropped; each matching error replaces the last stored message.
			audio.lastBadHtml = errMsg;
		}
	}
}
