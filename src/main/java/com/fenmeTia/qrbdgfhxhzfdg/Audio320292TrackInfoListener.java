/*
 * Turns a lookup result for one captured AudioItem into the info dialog of its Audio320292 owner.
 * The owner's trackInfo fields are written from the item and, when a TrackMetadata is given, from
 * its artist, album and year. showingTrackInfo is then set, and dialog 2 takes the place of
 * progress dialog 3.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320292TrackInfoListener implements  TrackInfoListener {
	
	final Audio320292 owner;
	
	/** Package-private constructor */
	Audio320292TrackInfoListener(Audio320292 parent, final AudioItem audioItem) {
		owner = parent;
		item = audioItem;
	}
	
	final AudioItem item;
	
    @Override
    public final void onTrackInfo(TrackMetadata info) {
    	// Dialog 3 is dismissed before the fields are filled. A null info leaves artist, album and
    	// year blank.
    	owner.removeDialog(3);
    	// The title always comes from the captured item, never from the fetched info.
    	owner.trackInfoTitle = item.title;
    	if (info != null) {
	        owner.trackInfoArtist = info.artist;
	        owner.trackInfoAlbum = info.album;
	        owner.trackInfoYear = info.year;
    	} else {
	    	owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
	    	owner.trackInfoYear = "";
    	}
    	// The Shoutcast field is always cleared here, whether or not info was found.
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
