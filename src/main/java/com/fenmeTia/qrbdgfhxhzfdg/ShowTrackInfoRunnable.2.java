package com.fenmeTia.qrbdgfhxhzfdg;

final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;

	final Audio320352 audio;

	ShowTrackInfoRunnable(final Audio320352 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Audio320352.access$5100(this.audio);
		Audio320352.access$5300(this.audio);

		// Only the item's own title and description are shown. The other fields are cleared so
		// nothing from a previous track lingers.
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;

		Audio320352.access$4900(this.audio);

		this.audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
