/*
 * Runnable that swaps Audio320317's progress dialog 3 for track-info dialog 2 when an item has no
 * fetched metadata. The artist, album, year and stream fields are blanked first, so values from an
 * earlier track cannot show.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320317ShowTrackInfoTask implements Runnable {
	final Audio320317 outer;
	final AudioItem item;

	Audio320317ShowTrackInfoTask(Audio320317 owner, AudioItem audioitem) {
		outer = owner;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
