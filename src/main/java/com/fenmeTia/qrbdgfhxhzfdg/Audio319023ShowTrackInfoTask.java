/*
 * Shows the owning Audio319023's track info dialog for an item without looked-up tags. Dialog 3 is
 * removed, title and description come from the item, and showingTrackInfo is set before dialog 2
 * opens.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319023ShowTrackInfoTask implements Runnable {
	final Audio319023 owner;
	final AudioItem item;

	Audio319023ShowTrackInfoTask(Audio319023 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as the track info listener but without looked-up details. Every field is
		// reset so earlier values do not carry over.
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoAlbumShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
