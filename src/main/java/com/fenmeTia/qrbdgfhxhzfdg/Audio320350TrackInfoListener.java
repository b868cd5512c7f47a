/*
 * Success callback for an Audio320350 lookup that fills the owner's trackInfo fields from the
 * captured item and the metadata, then sets showingTrackInfo and shows dialog 2. Dialog 3 is
 * removed first, so a lookup result always replaces it.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320350TrackInfoListener implements TrackInfoListener {

	final Audio320350 outer;
	final AudioItem item;

	Audio320350TrackInfoListener(Audio320350 audio320, AudioItem audioItem) {
		outer          = audio320;
		item           = audioItem;
	}

	/**
	 * A null result still shows dialog 2, with artist, album and year blank and only the item's
	 * title and description filled in.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata  trackInfo) {
		outer.removeDialog(  3  );
		outer.trackInfoTitle = item.title;
		if(trackInfo != null) {
			// These are assigned as they are, so null fields inside trackInfo pass through.
			outer.trackInfoArtist    = trackInfo.artist;
			outer.trackInfoAlbum     = trackInfo.album;
			outer.trackInfoYear      = trackInfo.year;
		} else {
			outer.trackInfoArtist    = "";
			outer.trackInfoAlbum     = "";
			outer.trackInfoYear      = "";
		}
		// The shoutcast field is always cleared here, whatever the lookup returned.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(  2  );
	}

}
