/*
 * Runnable bound at construction to one Audio320292 owner and one AudioItem. When it runs, it
 * replaces progress dialog 3 with info dialog 2 built from the captured item alone. It writes all
 * of the owner's trackInfo fields and showingTrackInfo before calling showDialog(2).
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320292ShowTrackInfoTask implements  Runnable {
	
	final Audio320292 owner;
	
	/** Package-private constructor */
	Audio320292ShowTrackInfoTask(Audio320292 parent, final AudioItem audioItem) {
		owner = parent;
		item = audioItem;
	}
	
	final AudioItem item;
	
    @Override
    public final void run() {
    	// This fallback shows dialog 2 with only the item's title and description. Every other
    	// field is blank.
    	owner.removeDialog(3);
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
    }
    
}
