package com.fenmeTia.qrbdgfhxhzfdg;

final class TrackDownloadListener implements Downloader.ResultListener {
	final Audio320332 audio;
	final AudioItem item;

	TrackDownloadListener(Audio320332 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult result) {
		Audio320332.showTrackInfo(audio, item, result);
	}

	@Override
	public final void onError(String error, int code) {
		// Only codes -3 and -1 keep the error text. Every other code is ignored.
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = error;
		}
	}
}
