package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320388$16 implements StreamMetadataTask.DownloadListener {
	final Audio320388 outer;
	final AudioItem item;

	Audio320388$16(Audio320388 audio320388, AudioItem audioitem) {
		outer = audio320388;
		item = audioitem;
	}

	@Override
	public final void onMetadataDownloaded(TrackMetadata metadata) {
		outer.onDownloadMetadataIcyUrl(item,metadata);
	}

	@Override
	public final void onDownloadError(String url, int error_code) {
		// Only codes -3 and -1 record the URL in lastBadUrl. Any other error code is ignored.
		if ((error_code == -3) ||
		    (error_code == -1)) {

			outer.lastBadUrl = url;
		}
	}
}
