/*
 * Copies a lookup result for one stored AudioItem into the Audio320393 track-info fields and swaps
 * dialog 3 for dialog 2. Title and description always come from the item, and the stream field is
 * always emptied. The result only ever supplies artist, album and year.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320393TrackInfoListener implements TrackInfoListener {
	final Audio320393 outer;
	final AudioItem item;

	Audio320393TrackInfoListener(Audio320393 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		// Closes dialog 3 before showing dialog 2. The fields are set before showDialog(2) so
		// onPrepareDialog shows them.
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		// With null info, artist, album and year are blanked rather than left from the previous
		// track.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
