package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the activity's track fields from a lookup result, removes dialog 3 and shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {

	TrackInfoCallback(Audio320309 context, AudioItem item) {
		this.activity = context;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		
		// clear cached track information
		activity.clearTrackInfo();

		// cache new track information
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// A null result still shows the dialog, with empty artist, album and year instead of
			// leftover values.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast data is not used.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// update Views for track information
		activity.updateTrackInfoViews();

		activity.showingTrackInfo = true;
		
		// Called here after the views are updated, whereas TrackInfoRunnable calls it before
		// filling the fields.
		activity.resetTrackInfoState();
		activity.showDialog(2);
	}

	private final Audio320309 activity;
	private final AudioItem item;
	
}
