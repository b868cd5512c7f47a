/*
 * Fills the Audio320385 track-info fields straight from one AudioItem, using no lookup result,
 * then requests dialog 2 after removing dialog 3. Every field, including the four empty ones, is
 * written before showDialog(2), so no value from an earlier item survives.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the item's own title and description, with the other fields left empty, without waiting
 * for a lookup.
 */
final class Audio320385ShowTrackInfoTask implements Runnable {

	final Audio320385 activity;

	final AudioItem item;

	Audio320385ShowTrackInfoTask(Audio320385 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = ""; //$NON-NLS-1$
		activity.trackInfoAlbum = ""; //$NON-NLS-1$
		activity.trackInfoYear = ""; //$NON-NLS-1$
		activity.trackInfoShoutcast = ""; //$NON-NLS-1$
		activity.trackInfoDescription = item.description;
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
