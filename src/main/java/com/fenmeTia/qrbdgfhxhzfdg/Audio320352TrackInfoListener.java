/*
 * Success callback for an Audio320352 lookup. After removing dialog 3, it writes the item's title
 * and description and the metadata's artist, album and year into the owner, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320352TrackInfoListener implements TrackInfoListener {
	final AudioItem item;

	final Audio320352 audio;

	Audio320352TrackInfoListener(final Audio320352 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata ti) {
		audio.removeDialog(3);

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
		// The shoutcast field is cleared on every path, even when metadata is present.
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;

		this.audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
