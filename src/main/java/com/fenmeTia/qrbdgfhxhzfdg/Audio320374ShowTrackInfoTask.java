/*
 * Posted to the activity's handler from onPrepareDialog when an asset track's file cannot be
 * opened. The info dialog therefore still opens, without any metadata, once the progress dialog
 * (id 3) is removed.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320374ShowTrackInfoTask implements Runnable {
	final Audio320374 outer;
	final AudioItem item;

	Audio320374ShowTrackInfoTask(final Audio320374 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only title and description from item and every other field blank.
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
