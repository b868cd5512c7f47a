/*
 * Runnable that closes dialog 3 and opens dialog 2 on an Audio320309, filling its mTrackInfo
 * fields from the item.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the item's own title and description with empty artist, album and year, without any lookup
 * result.
 */
final class Audio320309ShowTrackInfoTask implements Runnable {

	Audio320309ShowTrackInfoTask(Audio320309 context, AudioItem item) {
		this.activity = context;
		this.audioItem = item;
	}

	/**
	 * Silences deprecation warnings from the dialog calls below.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		activity.removeDialog(3);

		// cache new track information
		activity.mTrackInfoTitle = audioItem.title;
		activity.mTrackInfoArtist = "";
		activity.mTrackInfoAlbum = "";
		activity.mTrackInfoYear = "";
		// Shoutcast data is not used.
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = audioItem.description;

		// Raised after all fields are written, just before dialog 2 is requested.
		activity.mShowingTrackInfo = true;
		activity.showDialog(2);
	}

	private final Audio320309 activity;
	private final AudioItem audioItem;
}
