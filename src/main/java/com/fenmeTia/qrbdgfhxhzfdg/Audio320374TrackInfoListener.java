/*
 * Receives the result of an asset or stream info fetch for one non-live track and fills the outer
 * activity's info fields before showing dialog 2. Audio320375 creates it in onPrepareDialog.
 * Artist, album and year come from the metadata, and the shoutcast section is always left blank.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320374TrackInfoListener implements TrackInfoListener {
	final Audio320374 outer;
	final AudioItem item;

	Audio320374TrackInfoListener(final Audio320374 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {			
		// Removes dialog 3 before showing dialog 2. With a null trackInfo, artist, album and year
		// are blank. Title and description always come from item.
		outer.removeDialog(3);
		
		outer.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, so the user sees the item's own title and
		// description even when nothing could be read.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
