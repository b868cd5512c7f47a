package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320317$17 implements TrackInfoListener {
	final Audio320317 outer;
	final AudioItem val$item;

	Audio320317$17(Audio320317 audio320317, AudioItem audioitem) {
		outer = audio320317;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed first; dialog 2 is shown only after the fields and views are
		// updated.
		outer.removeDialog(3);
		Audio320317.dismissProgress(outer);
		outer.title = val$item.title;
		if (trackinfo != null) {
			outer.duration = trackinfo.duration;
			outer.type = trackinfo.type;
			outer.declaredBits = trackinfo.declaredBits;
		} else {
			// Without track info, the fields are blanked rather than keeping values from an
			// earlier track.
			outer.duration = "";
			outer.type = "";
			outer.declaredBits = "";
		}
		outer.actualBits = "";
		outer.size = val$item.size;
		Audio320317.refreshTrackViews(outer);
		outer.displayTrackViews = true;
		Audio320317.updateTrackDisplay(outer);
		outer.showDialog(2);
	}
}
