package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320317$16 implements TrackLookup.ResultListener {
	final Audio320317 outer;
	final AudioItem val$item;

	Audio320317$16(Audio320317 audio320317, AudioItem audioitem) {
		outer = audio320317;
		val$item = audioitem;
	}

	@Override
	public final void onTrackResult(TrackResult trackresult) {
		Audio320317.applyTrackResult(outer, val$item, trackresult);
	}

	@Override
	public final void onDialogResult(String s, int i) {
		// Only codes -3 and -1 record the text; any other code leaves lastBadHtml unchanged.
		if (i == 0xfffffffd || i == 0xffffffff)
			outer.lastBadHtml = s;
	}
}
