package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320366TrackInfoListener implements TrackInfoListener {
	final Audio320366 owner;
	final AudioItem audioItem;

	Audio320366TrackInfoListener(Audio320366 activity, AudioItem paramAudioItem) {
		this.owner = activity;
		this.audioItem = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata paramTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.audioItem.title;
		// With no track info, artist, album and year are blanked so that values from an earlier
		// track don't show.
		if (paramTrackInfo != null) {
			this.owner.trackInfoArtist = paramTrackInfo.artist;
			this.owner.trackInfoAlbum = paramTrackInfo.album;
			this.owner.trackInfoYear = paramTrackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// This field is always blank for this item.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;
		// The flag is set before showDialog.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
