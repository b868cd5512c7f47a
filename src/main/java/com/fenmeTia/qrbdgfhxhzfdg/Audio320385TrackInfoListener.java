/*
 * Writes a lookup result for one remembered AudioItem into the Audio320385 track-info fields, then
 * opens dialog 2. Title and description always come from the item; only artist, album and year
 * come from the result. The stream field is cleared on every call, and showingTrackInfo is raised
 * before the dialog is requested.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320385TrackInfoListener implements TrackInfoListener {

	final Audio320385 activity;

	final AudioItem item;

	Audio320385TrackInfoListener(Audio320385 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Swaps the waiting dialog (3) for the track-info dialog (2). A null trackInfo leaves artist,
	 * album and year empty.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		activity.removeDialog(3);

		activity.trackInfoTitle = item.title;

		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = ""; //$NON-NLS-1$
			activity.trackInfoAlbum = ""; //$NON-NLS-1$
			activity.trackInfoYear = ""; //$NON-NLS-1$
		}

		activity.trackInfoShoutcast = ""; //$NON-NLS-1$
		activity.trackInfoDescription = item.description;

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
