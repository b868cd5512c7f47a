/*
 * Fills the Audio320338 owner's track info fields from a lookup result and the AudioItem given at
 * construction, then shows dialog 2. The item supplies title and description, and a non-null
 * result supplies artist, album and year.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320338TrackInfoListener implements TrackInfoListener {

	private final Audio320338 audio;
	private final AudioItem item;
	
	Audio320338TrackInfoListener(Audio320338 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see TrackInfoListener#onTrackInfo(TrackMetadata)
	 */
	@Override
	public final void onTrackInfo(TrackMetadata info) {
		// Dialog 3 is removed first, then the fields are set and dialog 2 is shown.
		audio.removeDialog(3);

		audio.trackInfoTitle = item.title;

		// When info is null, artist, album and year become empty strings rather than null.
		if (info != null) {
			// These are copied without checks, so a null value inside a non-null result stays
			// null.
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

		audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
