package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Passes each track result on with its item. Returned html is kept only for codes -3 and -1.
 */
final class ShowTrackInfoResultListener implements Downloader.ResultListener {

	final AudioItem item;

	final Audio320352 audio;

	ShowTrackInfoResultListener(final Audio320352 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackResult(final TrackResult tr) {
		Audio320352.access$3100(this.audio, this.item, tr);
	}

	@Override
	public final void onDownloadFinished(final String returnedHtml, final int returnCode) {
		// only failure codes keep the returned html
		if (returnCode != -3 && returnCode != -1) {
			return;
		}
		audio.lastBadHtml = returnedHtml;
	}

}
