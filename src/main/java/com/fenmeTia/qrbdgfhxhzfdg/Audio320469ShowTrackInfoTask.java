/*
 * Runnable that fills the activity's track info fields from one item alone and then swaps dialog 3
 * for dialog 2. No metadata lookup is involved.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 with only the item's own title and description. Artist, album, year and shoutcast
 * are blanked.
 */
final class Audio320469ShowTrackInfoTask implements Runnable {

	final Audio320469 activity;
	final AudioItem item;

	Audio320469ShowTrackInfoTask(Audio320469 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is closed first, so it is gone before dialog 2 opens.
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear  = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The flag is set only after every field is filled and just before showDialog(2).
		activity.showingTrackInfo= true;
		activity.showDialog(2);
	}
}
