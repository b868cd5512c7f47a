/*
 * Carries one AudioItem alongside its Audio320385 activity, so a TrackInfoListener result, which
 * names no item, can reach activity.showTrackInfo together with the item the lookup was started
 * for. An error can change only lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Forwards the result of one item's lookup to the activity.
 */
final class Audio320385MetadataListener implements TrackInfoListener {

	final Audio320385 activity;

	final AudioItem item;

	Audio320385MetadataListener(Audio320385 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackResult) {
		activity.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// The text is only kept for status codes -3 and -1.
		if (statusCode == -3 || statusCode == -1) {
			activity.lastBadHtml = html;
		}
	}
	
}
