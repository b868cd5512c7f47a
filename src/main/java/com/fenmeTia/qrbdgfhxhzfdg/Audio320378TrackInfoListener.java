package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320378TrackInfoListener implements TrackInfoListener {
    final Audio320378 owner;
    final AudioItem val$a;
    
    Audio320378TrackInfoListener(Audio320378 audio320378, AudioItem audioitem) {
    	owner=audio320378;
    	val$a=audioitem;
    }

	@Override
	public final void onTrackInfo(TrackMetadata ti) {
    	owner.removeDialog(3);
        owner.trackInfoTitle = val$a.title;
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$a.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}

}
