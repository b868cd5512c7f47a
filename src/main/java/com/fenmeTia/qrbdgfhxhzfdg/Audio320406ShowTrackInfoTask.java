/*
 * Runnable for an Audio320406 and one AudioItem. It removes dialog 3 and writes the trackInfo
 * fields with the other sections blank. It then marks track info as showing and shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320406ShowTrackInfoTask implements Runnable {
	private final AudioItem item;
	private final Audio320406 audio;
	Audio320406ShowTrackInfoTask(Audio320406 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Only title and description are filled.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
    	audio.showDialog(2);
	}
}
