package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Hands a track info result for one item to the activity. Errors only record text, and nothing is
 * shown to the user.
 */
final class TrackDownloadCallback implements TrackInfoRequest.ResultListener {

	TrackDownloadCallback(Audio320309 context, AudioItem item) {
		this.activity = context;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int status) {
		// only these two error codes keep the returned text
		switch (status) {
		case -3: 
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}

	private final Audio320309 activity;
	private final AudioItem item;
	
}
