/*
 * Runnable that replaces dialog 3 with dialog 2 for Audio320284. Every trackInfo field is written
 * first, so the dialog reads complete values when it opens.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

// Shows the track info dialog with only the item's own title and description
final class Audio320284ShowTrackInfoTask implements Runnable {
	final Audio320284 audio;
	final AudioItem item;
	
	Audio320284ShowTrackInfoTask(Audio320284 act, AudioItem aItem) {
		audio = act;
		item = aItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		
		audio.trackInfoTitle = item.title;
		// Nothing was queried, so only the title and description are shown.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// Set before showDialog, so the dialog is already treated as open while it is being
		// prepared.
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}
