package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320348TrackInfoListener implements TrackInfoListener {
	final Audio320348 activity;
	final AudioItem item;

	Audio320348TrackInfoListener(Audio320348 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed first. A null result leaves artist, album and year blank. Fields are set
	 * before showDialog(2) so the dialog shows the new values.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata result) {
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
