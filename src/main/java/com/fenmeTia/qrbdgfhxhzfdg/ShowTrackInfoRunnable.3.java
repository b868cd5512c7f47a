package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows only the item's title and description; artist, album, year and shoutcast are left empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio320471 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio320471 instance, AudioItem item) {
		this.audio = instance;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// The dialog is prepared before the fields are set; the views are refreshed by
		// updateTrackInfoViews below.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
