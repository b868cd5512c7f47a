package com.fenmeTia.qrbdgfhxhzfdg;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio320332 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio320332 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows the item's title and description without lookup results. Unlike TrackInfoCallback,
		// the view is prepared before the fields are filled.
		audio.removeDialog(3);
		
		Audio320332.clearTrackInfo(audio);
		Audio320332.prepareTrackInfoView(audio);
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio320332.refreshTrackInfo(audio);
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
