/*
 * Runnable that swaps the owning activity's dialog 3 for dialog 2 using only what the stored item
 * supplies. It copies the item's title and description, blanks artist, album, year and the
 * shoutcast field, and sets showingTrackInfo before the dialog is requested.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320366ShowTrackInfoTask implements Runnable {
	final Audio320366 owner;
	final AudioItem audioItem;

	Audio320366ShowTrackInfoTask(Audio320366 activity, AudioItem audioItem) {
		this.owner = activity;
		this.audioItem = audioItem;
	}

	/**
	 * Fallback when no track info is available. It shows only the item's own title and
	 * description.
	 */
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.audioItem.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
