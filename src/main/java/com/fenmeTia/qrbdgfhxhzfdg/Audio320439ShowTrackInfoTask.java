/*
 * Runnable that, when run, closes dialog 3 on the owner and opens dialog 2 with only the item's
 * title and description. Artist, album, year and Shoutcast text are all set empty.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/** Fallback to show what is currently in the item class. */
final class Audio320439ShowTrackInfoTask implements Runnable {

	Audio320439ShowTrackInfoTask(Audio320439 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}

	final Audio320439 owner;
	final AudioItem item;
}
