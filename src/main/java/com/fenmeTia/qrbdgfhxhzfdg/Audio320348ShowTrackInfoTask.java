/*
 * Runnable that removes dialog 3, fills the activity's track-info fields from one item, and then
 * opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320348ShowTrackInfoTask implements Runnable {
	final Audio320348 activity;
	final AudioItem item;

	Audio320348ShowTrackInfoTask(Audio320348 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows only the title and description, with every other field blank.
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		// Called last, after showingTrackInfo is set, so every field is already in place when
		// dialog 2 opens.
		activity.showDialog(2);
	}
}
