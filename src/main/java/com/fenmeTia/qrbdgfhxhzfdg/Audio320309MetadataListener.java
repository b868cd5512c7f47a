/*
 * Links one AudioItem to track-info callbacks on an Audio320309. A result goes with that item to
 * showStreamTrackInfo, and an error can only set mLastBad7Html.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Hands a track info result for one item to the activity. Errors only record text, and nothing is
 * shown to the user.
 */
final class Audio320309MetadataListener implements TrackInfoListener {

	Audio320309MetadataListener(Audio320309 context, AudioItem item) {
		this.activity = context;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		activity.showStreamTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int status) {
		// only these two error codes keep the returned text
		switch (status) {
		case -3: 
		case -1:
			activity.mLastBad7Html = html;
			// Example: status -2 matches no case, so mLastBad7Html keeps its previous value.
			break;
		}
	}

	private final Audio320309 activity;
	private final AudioItem item;
	
}
