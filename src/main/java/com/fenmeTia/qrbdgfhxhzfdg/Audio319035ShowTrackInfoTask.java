/*
 * Runnable that shows one item's own title and description in the owner's dialog 2, closing dialog
 * 3 first. Artist, album, year and shoutcast are all set empty, so no earlier lookup shows
 * through.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319035ShowTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio319035 outer;
	
	Audio319035ShowTrackInfoTask(Audio319035 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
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
