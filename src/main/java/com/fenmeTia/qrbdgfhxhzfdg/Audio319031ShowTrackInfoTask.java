/*
 * Runnable that removes dialog 3 and writes the item's title and description into the owner's
 * shared track-info fields. It sets every other field to an empty string and then shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Same as the TrackInfoListener path but without track info. Artist, album and year are always
 * blank.
 */
final class Audio319031ShowTrackInfoTask implements Runnable {
	final Audio319031 owner;
	final AudioItem item;
	Audio319031ShowTrackInfoTask(Audio319031 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
