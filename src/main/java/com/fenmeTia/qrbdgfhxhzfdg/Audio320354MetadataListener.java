/*
 * Takes the result of a track lookup and hands it, with the AudioItem captured at construction, to
 * the owning Audio320354's showTrackInfo; failure text goes only to the owner's lastBadHtml field.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Forwards results for one AudioItem to its owner.
 */
final class Audio320354MetadataListener implements TrackInfoListener {
	Audio320354MetadataListener(final Audio320354 activity, final AudioItem item) {
		owner = activity;
		track = item;
	}
	
	final Audio320354 owner;
	final AudioItem track;
	

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		owner.showTrackInfo(track, result);
	}
	
	

	@Override
	public final void onError(String aHtml, int statusCode) {
		// Only codes -3 and -1 keep the returned HTML; other codes are ignored.
		switch (statusCode) {
		case -3:
		case -1:
			owner.lastBadHtml = aHtml;
			break;
		}
	}
}
