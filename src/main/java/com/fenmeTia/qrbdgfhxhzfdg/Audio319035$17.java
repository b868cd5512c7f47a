package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319035$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio319035 outer;
	
	Audio319035$17(Audio319035 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.recycleBitmap();
		outer.trackTitle = item.title;
    	// Null info blanks the artist, album and genre fields instead of keeping the previous
    	// track's values.
    	if (info != null) {
	    	outer.trackArtist = info.artist;
	    	outer.trackAlbum = info.album;
	    	outer.trackGenre = info.genre;
    	} else {
	    	outer.trackArtist = "";
	    	outer.trackAlbum = "";
	    	outer.trackGenre = "";
    	}
    	outer.trackNotes = "";
    	outer.trackFile = item.file;
    	outer.updateCurrentTrack();
    	// Set after updateCurrentTrack and before updateViews.
    	outer.trackInfoLoaded = true;
    	outer.updateViews();
    	outer.showDialog(2);
	}
}
