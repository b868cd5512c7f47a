package com.alvarix.app;

/**
 * Shows dialog 2 with only the item's own title and description. Artist, album, year and shoutcast
 * are blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final AudioPlayerActivity activity;
	final AudioItem item;

	ShowTrackInfoRunnable(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.resetTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear  = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo= true;
		activity.showDialog(2);
	}
}
