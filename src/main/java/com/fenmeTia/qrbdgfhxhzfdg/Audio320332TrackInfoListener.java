/*
 * Copies a lookup result for one AudioItem into the Audio320332 owner's track info fields and
 * shows dialog 2. The item supplies title and description, the result supplies artist, album and
 * year, and the shoutcast field is always cleared.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320332TrackInfoListener implements TrackInfoListener {
	final Audio320332 audio;
	final AudioItem item;

	Audio320332TrackInfoListener(Audio320332 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);

		audio.trackInfoTitle = item.title;

		// With a null info the artist, album and year are blanked, not left from earlier.
		if (info != null) {
			// Result values are copied unchecked, so a null field inside a non-null result stays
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
		
		// Set before showDialog so the flag is true while dialog 2 is built.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
