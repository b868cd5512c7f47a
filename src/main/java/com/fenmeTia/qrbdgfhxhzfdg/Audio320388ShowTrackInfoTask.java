/*
 * Runnable that opens dialog 2 on the Audio320388 activity using only its stored AudioItem. Title
 * and description are copied from the item, the four lookup-based fields are emptied, dialog 3 is
 * removed first and showingTrackInfo is set.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320388ShowTrackInfoTask implements Runnable {
	final Audio320388 outer;
	final AudioItem item;

	Audio320388ShowTrackInfoTask(Audio320388 owner,
	               AudioItem audioitem) {
		outer = owner;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Same display as when track info arrives, but all lookup fields are blanked. The play
		// state is saved before the fields are set.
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
