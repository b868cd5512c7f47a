package com.alvarix.app;

/**
 * Fills the activity's track info fields and switches from dialog 3 to dialog 2.
 */
final class TrackInfoReadyListener implements TrackInfoListener {

	final AudioPlayerActivity activity;
	final AudioItem item;

	TrackInfoReadyListener(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings instead of null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear  = "";
		}
		// Always blank here, whatever trackInfo holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo= true;
		activity.resetTrackInfoDialog();
		activity.showDialog(2);
	}
}
