/*
 * Takes the result of a track-info fetch for one AudioItem and copies it into the activity's
 * trackInfo fields, then swaps dialog 3 for dialog 2. The item always supplies the title and
 * description. The result supplies artist, album and year, and the stream section is always left
 * blank.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * A {@link TrackInfoListener} that passes the loaded track info back to the
 * activity ({@link Audio320434}) and shows it there.
 */
final class Audio320434TrackInfoListener implements TrackInfoListener {
	final Audio320434 audio;
	final AudioItem item;

	Audio320434TrackInfoListener (Audio320434 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackMetadata result) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog (3);


		// The title comes from the item whether or not the result is null.
		audio.trackInfoTitle = item.title;

		if (null != result) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			// A null result clears these fields so details of an earlier track are not shown.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";

		// Use the item's description for the track.
		audio.trackInfoDescription = item.description;

		audio.showingTrackInfo = true;

		audio.showDialog (2);
	}
}
