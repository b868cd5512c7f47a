package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320338$17 implements TrackInfoListener {

	private final Audio320338 audio;
	private final AudioItem item;
	
	Audio320338$17(Audio320338 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	/* (non-Javadoc)
	 * @see TrackInfoListener#onTrackInfo(TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and orientation unlocked first, then orientation is locked again
		// just before dialog 2 is shown.
		audio.removeDialog(3);
		audio.unlockOrientation();

		audio.trackInfoTitle = item.title;

		// When info is null, artist, album and year become empty strings rather than null.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.populateTrackInfoArrays();
		
		audio.showingTrackInfo = true;
		audio.lockOrientation();
        audio.showDialog(2);
	}
}
