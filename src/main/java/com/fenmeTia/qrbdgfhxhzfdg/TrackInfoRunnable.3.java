package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the item's own title and description with empty artist, album and year, without any lookup
 * result.
 */
final class TrackInfoRunnable implements Runnable {

	TrackInfoRunnable(Audio320309 context, AudioItem item) {
		this.activity = context;
		this.audioItem = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		// clear cached track information
		activity.clearTrackInfo();
		// Reset before the fields are set, so the cached values come only from audioItem.
		activity.resetTrackInfoState();
		
		// cache new track information
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// Shoutcast data is not used.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		// update Views for the current track
		activity.updateTrackInfoViews();
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private final Audio320309 activity;
	private final AudioItem audioItem;
}
