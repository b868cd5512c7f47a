package com.fenmeTia.qrbdgfhxhzfdg;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio320471 audio;
	final AudioItem item;
	
	TrackInfoReadyListener(Audio320471 instance, AudioItem item) {
		this.audio = instance;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// Without track info, artist, album and year are set empty so values from an earlier track
		// are not shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Views are filled from the fields above before dialog 2 is prepared and shown.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
