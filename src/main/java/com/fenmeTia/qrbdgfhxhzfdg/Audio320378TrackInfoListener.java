/*
 * Track-info callback bound to one Audio320378 and one AudioItem. When a lookup finishes, it
 * closes dialog 3 and writes the item's title and description and the result's artist, album and
 * year into the owner's fields. It then sets showingTrackInfo and opens dialog 2, so all fields
 * are in place before the dialog reads them.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320378TrackInfoListener implements TrackInfoListener {
    final Audio320378 owner;
    final AudioItem item;
    
    Audio320378TrackInfoListener(Audio320378 activity, AudioItem audioitem) {
    	owner=activity;
    	item=audioitem;
    }

	@Override
	public final void onTrackInfo(TrackMetadata ti) {
    	owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year become empty strings, so dialog 2 shows
        // nothing left over from an earlier track.
        if (ti != null) {
        	owner.trackInfoArtist = ti.artist;
        	owner.trackInfoAlbum = ti.album;
        	owner.trackInfoYear = ti.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        // Cleared on both branches, so this path never shows shoutcast text.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}

}
