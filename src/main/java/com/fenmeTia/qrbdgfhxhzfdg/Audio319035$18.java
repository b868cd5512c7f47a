package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319035$18 implements Runnable {
	final AudioItem item;
	final Audio319035 outer;
	
	Audio319035$18(Audio319035 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.recycleBitmap();
		outer.updateViews();
    	outer.trackTitle = item.title;
    	outer.trackArtist = "";
    	outer.trackAlbum = "";
    	outer.trackGenre = "";
    	outer.trackNotes = "";
    	outer.trackFile = item.file;
    	outer.updateCurrentTrack();
    	outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
