/*
 * Runnable that replaces dialog 3 with dialog 2, filling the owner's track info fields from the
 * captured item alone. Artist, album, year and shoutcast are set to empty strings, so the dialog
 * never shows values left from an earlier track.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/** Shows the track info dialog without retrieved track info. */
final class Audio320349ShowTrackInfoTask implements Runnable {
	final Audio320349 activity;
	final AudioItem item;
	/** Constructor. */
	Audio320349ShowTrackInfoTask(final Audio320349 thisContext,
			final AudioItem currentItem) {
		activity = thisContext;
		item = currentItem;
	}
	
	@Override
	public final void run() {
		// Same result as Audio320349TrackInfoListener with null trackInfo.
		activity.removeDialog(3);
		activity.trackInfoTitle  = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear  = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
