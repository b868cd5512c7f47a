package com.fenmeTia.qrbdgfhxhzfdg;

final class TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;

	final Audio320352 audio;

	TrackInfoCallback(final Audio320352 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		audio.removeDialog(3);

		Audio320352.access$5100(this.audio);

		this.audio.trackTitle = this.item.title;
		// A null TrackInfo still shows the dialog. Artist, album and year are blanked so values
		// from an earlier track do not remain.
		if (ti != null) {
			this.audio.trackArtist = ti.artist;
			this.audio.trackAlbum = ti.album;
			this.audio.trackYear = ti.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;

		Audio320352.access$4900(this.audio);

		this.audio.showingTrackInfo = true;
		Audio320352.access$5300(this.audio);
		audio.showDialog(2);
	}
}
