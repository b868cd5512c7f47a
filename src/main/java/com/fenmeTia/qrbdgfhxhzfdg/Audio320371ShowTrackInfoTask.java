/*
 * A Runnable used on an Audio320371 owner when track info is shown without looked-up metadata. It
 * closes dialog 3 and writes every shared trackInfo field so none keeps an earlier track's value.
 * It marks showingTrackInfo and then opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills only title and description from the item and leaves every other field empty before showing
 * the dialog.
 */
final class Audio320371ShowTrackInfoTask implements Runnable {

	final Audio320371 outer;

	final AudioItem item;

	Audio320371ShowTrackInfoTask(Audio320371 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {

		// Track info loading dialog
		outer.removeDialog(3);

		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;

		outer.showingTrackInfo = true;

		// Track info dialog
		outer.showDialog(2);
	}
}
