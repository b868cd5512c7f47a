/*
 * Runnable that shows dialog 2 on an Audio320352 using only the captured item. Dialog 3 is
 * removed, the owner's track fields are filled, showingTrackInfo is set, and then dialog 2 is
 * shown.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320352ShowTrackInfoTask implements Runnable {

	final AudioItem item;

	final Audio320352 audio;

	Audio320352ShowTrackInfoTask(final Audio320352 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		// Only the item's own title and description are shown. The other fields are cleared so
		// nothing from a previous track lingers.
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;

		this.audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
