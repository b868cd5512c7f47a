package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320317$18 implements Runnable {
	final Audio320317 outer;
	final AudioItem val$item;

	Audio320317$18(Audio320317 audio320317, AudioItem audioitem) {
		outer = audio320317;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio320317.dismissProgress(outer);
		// Here the display is updated before the fields are reset and before displayTrackViews is
		// set.
		Audio320317.updateTrackDisplay(outer);
		outer.title = val$item.title;
		outer.duration = "";
		outer.type = "";
		outer.declaredBits = "";
		outer.actualBits = "";
		outer.size = val$item.size;
		Audio320317.refreshTrackViews(outer);
		outer.displayTrackViews = true;
		outer.showDialog(2);
	}
}
