/*
 * Runnable that shows dialog 2 for an Audio320434 item without fetched metadata, first removing
 * dialog 3 and then filling the track-info fields from the item.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the item's title and description only, with the other fields left empty.
 */
final class Audio320434ShowTrackInfoTask implements Runnable {
	final Audio320434 audio;
	final AudioItem item;

	Audio320434ShowTrackInfoTask (Audio320434 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog (3);

		// Only the item's title is known; leave the other details empty.
		audio.trackInfoTitle = item.title;
		// Cleared so details from an earlier track do not remain.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";

		// Use the item's description for the track.
		audio.trackInfoDescription = item.description;

		// The flag is raised before showDialog(2), so it is already true when the dialog is shown.
		audio.showingTrackInfo = true;

		audio.showDialog (2);
	}
}
