/*
 * Runnable for the no-data path of a track info request. It overwrites every trackInfo field so
 * nothing from an earlier track remains, and it sets showingTrackInfo before showDialog(2). It
 * must run on the UI thread because it works with managed dialogs.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fallback that shows the track info popup with only the item's title and description.
 */
final class Audio320315ShowTrackInfoTask implements Runnable {

	final Audio320315 audio;
	final AudioItem item;

	Audio320315ShowTrackInfoTask(Audio320315 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		// dialog 3: progress while getting track info
		audio.removeDialog(3);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.showingTrackInfo = true;

		// dialog 2: track info popup
		audio.showDialog(2);
	}
}
