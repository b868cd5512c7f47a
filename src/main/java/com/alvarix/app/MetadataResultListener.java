package com.alvarix.app;

/**
 * Shows metadata results for one item on its activity.
 */
final class MetadataResultListener implements Downloader.ResultListener {

	final AudioPlayerActivity activity;
	final AudioItem item;
	
	MetadataResultListener(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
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
