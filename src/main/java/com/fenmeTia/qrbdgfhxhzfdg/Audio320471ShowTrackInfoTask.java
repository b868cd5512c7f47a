/*
 * Fills Audio320471's track info fields from the stored item alone and swaps dialog 3 for dialog
 * 2. As a Runnable it does this only when run is called, for example after being posted to a
 * Handler, and it sets every field before showDialog.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows only the item's title and description; artist, album, year and shoutcast are left empty.
 */
final class Audio320471ShowTrackInfoTask implements Runnable {
	final Audio320471 audio;
	final AudioItem item;
	
	Audio320471ShowTrackInfoTask(Audio320471 instance, AudioItem item) {
		this.audio = instance;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
