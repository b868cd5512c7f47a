/*
 * Both fields are fixed at construction. onTrackInfo passes the result through without checking it
 * for null, and onError writes into the owner's lastBadHtml field, overwriting any earlier value.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Downloader callback that opens the track info dialog for the item this listener holds, using the
 * result.
 */
final class Audio320456MetadataListener implements TrackInfoListener {
	Audio320456MetadataListener(Audio320456 activity, AudioItem item) {
		owner = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		owner.showTrackInfoDialog(audioItem, result);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// the url is remembered only for status codes -3 and -1
		if (statusCode == -3 
				|| statusCode == -1) { 
			owner.lastBadHtml = url;
		}
	}

	private final Audio320456 owner;
	private final AudioItem audioItem;
}
