package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320317MetadataListener implements TrackInfoListener {
	final Audio320317 outer;
	final AudioItem val$item;

	Audio320317MetadataListener(Audio320317 audio320317, AudioItem audioitem) {
		outer = audio320317;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackresult) {
		outer.showTrackInfo(val$item, trackresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 record the text; any other code leaves lastBadHtml unchanged.
		if (i == 0xfffffffd || i == 0xffffffff)
			outer.lastBadHtml = s;
	}
}
