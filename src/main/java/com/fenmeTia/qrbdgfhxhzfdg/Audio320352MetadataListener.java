/*
 * Bridges a track lookup back to an Audio320352: the item and audio references are fixed at
 * construction, and both callbacks act only through the owner's showTrackInfo method and
 * lastBadHtml field.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Passes each track result on with its item. Returned html is kept only for codes -3 and -1.
 */
final class Audio320352MetadataListener implements TrackInfoListener {

	final AudioItem item;

	final Audio320352 audio;

	Audio320352MetadataListener(final Audio320352 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata tr) {
		this.audio.showTrackInfo(this.item, tr);
	}

	@Override
	public final void onError(final String returnedHtml, final int returnCode) {
		// only failure codes keep the returned html
		if (returnCode != -3 && returnCode != -1) {
			// The early return leaves any earlier lastBadHtml in place.
			return;
		}
		audio.lastBadHtml = returnedHtml;
	}

}
