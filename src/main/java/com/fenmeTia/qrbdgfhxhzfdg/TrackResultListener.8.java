package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Sends a track download result on to Audio320478.
 */
final class TrackResultListener implements Downloader.ResultListener {
	final Audio320478 outer;
	final AudioItem item;
	
	TrackResultListener(Audio320478 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onFailure(String text, int result) {
		// keep the text for result codes -3 and -1
		if (result == -3 || result == -1) {
			// Other failure codes leave lastBadHtml unchanged.
			this.outer.lastBadHtml = text;
		}
	}
}
