/*
 * Runnable that, when run, replaces dialog 3 on the owner with dialog 2 for the captured item.
 * Only the item's own title and description are filled in, and every other track-info field is
 * written as an empty string before showDialog(2), so the dialog cannot show values from an
 * earlier lookup.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320378ShowTrackInfoTask implements Runnable {
    final Audio320378 owner;
    final AudioItem item;
    
    Audio320378ShowTrackInfoTask(Audio320378 activity, AudioItem audioitem) {
    	owner=activity;
    	item=audioitem;
    }

	@Override
	public final void run() {
        // Shows the same dialog as a successful lookup, but blanks every field except title and
        // description.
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
