/*
 * Runnable that opens the track info dialog for Audio320350 without any lookup result, writing the
 * item's title and description into the owner's fields and blanking the rest.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320350ShowTrackInfoTask implements Runnable {

	final Audio320350 outer;
	final AudioItem item;

	Audio320350ShowTrackInfoTask(Audio320350 audio320, AudioItem audioItem) {
		outer          = audio320;
		item           = audioItem;
	}

	/**
	 * This fills the same dialog as a null TrackInfo result, using only the item's title and
	 * description.
	 */
	@Override
	public final void run() {
		outer.removeDialog(  3  );
		outer.trackInfoTitle       = item.title;
		outer.trackInfoArtist      = "";
		outer.trackInfoAlbum       = "";
		outer.trackInfoYear        = "";
		outer.trackInfoShoutcast   = "";
		outer.trackInfoDescription = item.description;
		// Set before showDialog(2) so it already holds true when that call runs.
		outer.showingTrackInfo = true;
		outer.showDialog(  2  );
	}

}
