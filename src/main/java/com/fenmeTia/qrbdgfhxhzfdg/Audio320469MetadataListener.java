/*
 * Passes the metadata lookup result for one fixed item to the activity's showTrackInfo. On error,
 * it keeps the returned html in the activity's lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows metadata results for one item on its activity.
 */
final class Audio320469MetadataListener implements TrackInfoListener {

	final Audio320469 activity;
	final AudioItem item;
	
	Audio320469MetadataListener(Audio320469 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata result) {
		// The result is passed on as received, including null.
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int httpStatusCode) {
		// Only these two codes keep the returned html. Other errors are dropped.
		if (httpStatusCode == -3 ||
			httpStatusCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
