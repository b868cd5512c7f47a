package com.fenmeTia.qrbdgfhxhzfdg;

final class ShowTrackInfoTask implements Runnable {
	private final AudioItem item;
	private final Audio320406 audio;
	ShowTrackInfoTask(Audio320406 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoFields();
		// Here the refresh runs before the fields are assigned, and updateTrackInfoViews applies
		// them afterwards. Only title and description are filled.
		audio.refreshTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
    	audio.showDialog(2);
	}
}
