/*
 * Runnable that closes dialog 3 and opens dialog 2 for one item. It fills audio's track-info
 * fields from the item alone, leaving artist, album, year and shoutcast blank.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320297ShowTrackInfoTask implements Runnable {

	final Audio320297 audio;

	final AudioItem item;

	Audio320297ShowTrackInfoTask(Audio320297 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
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
