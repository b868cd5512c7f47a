/*
 * Receives a metadata result for one fixed item, copies it into the activity's track info fields,
 * then closes dialog 3 and opens dialog 2. Title and description always come from the item, never
 * from the result. Artist, album and year come from the result when it is non-null.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the activity's track info fields and switches from dialog 3 to dialog 2.
 */
final class Audio320469TrackInfoListener implements TrackInfoListener {

	final Audio320469 activity;
	final AudioItem item;

	Audio320469TrackInfoListener(Audio320469 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
		activity.removeDialog(3);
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
		// The flag is set after all fields are filled, just before dialog 2 is shown.
		activity.showingTrackInfo= true;
		activity.showDialog(2);
	}
}
