/*
 * Runnable that opens dialog 2 on the Audio320393 activity from its stored AudioItem alone. Dialog
 * 3 is removed, title and description are copied, the stream field is emptied as well, and
 * showingTrackInfo is set before showDialog(2).
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320393ShowTrackInfoTask implements Runnable {
	final Audio320393 outer;
	final AudioItem item;

	Audio320393ShowTrackInfoTask(Audio320393 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows track info from the item alone, with artist, album and year left blank.
		outer.removeDialog(3);
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
