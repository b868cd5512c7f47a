/*
 * Passes one item's track lookup result, with the item, to the activity's showTrackInfo; on error
 * it stores the returned page only for some codes.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320348MetadataListener implements TrackInfoListener {
	final Audio320348 activity;
	final AudioItem item;

	Audio320348MetadataListener(Audio320348 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// only these error codes keep the returned page
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		// Any other code drops the page and leaves lastBadHtml as it was.
		default:
			break;
		}
	}
}
