/*
 * Leaves the Audio320332 owner's track info fields in the same state as
 * Audio320332TrackInfoListener.onTrackInfo(null), with title and description from the item and
 * every other field empty, after removing dialog 3, and then shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320332ShowTrackInfoTask implements Runnable {
	final Audio320332 audio;
	final AudioItem item;

	Audio320332ShowTrackInfoTask(Audio320332 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows the item's title and description without lookup results.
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
