package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320378ShowTrackInfoTask implements Runnable {
    final Audio320378 owner;
    final AudioItem val$a;
    
    Audio320378ShowTrackInfoTask(Audio320378 audio320378, AudioItem audioitem) {
    	owner=audio320378;
    	val$a=audioitem;
    }

	@Override
	public final void run() {
        // Shows the same dialog as a successful lookup, but blanks every field except title and
        // description.
        owner.removeDialog(3);
        owner.trackInfoTitle = val$a.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$a.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}

}
