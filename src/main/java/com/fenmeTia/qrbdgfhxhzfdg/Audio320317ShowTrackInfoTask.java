package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320317ShowTrackInfoTask implements Runnable {
	final Audio320317 outer;
	final AudioItem val$item;

	Audio320317ShowTrackInfoTask(Audio320317 audio320317, AudioItem audioitem) {
		outer = audio320317;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTitle = val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
