/*
 * Shows the outcome of a track info lookup for one item. onTrackInfo closes the owner's dialog 3,
 * copies the item's title and description and the result's artist, album and year into the owner's
 * fields, clears the shoutcast field, marks info as showing, then opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319035TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio319035 outer;
	
	Audio319035TrackInfoListener(Audio319035 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
    	// Null info blanks the artist, album and year fields instead of keeping the previous
    	// track's values.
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
    	outer.trackInfoDescription = item.description;
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
	}
}
