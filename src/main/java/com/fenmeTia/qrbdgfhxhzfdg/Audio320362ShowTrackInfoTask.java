/*
 * Runnable that removes the owner's dialog 3 and writes the item's title and description into the
 * owner's fields. It blanks artist, album, year and trackInfoShoutcast, then sets showingTrackInfo
 * and opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320362ShowTrackInfoTask implements Runnable {
	final Audio320362 owner;
	final AudioItem item;

	Audio320362ShowTrackInfoTask(Audio320362 activity, AudioItem audioitem) {
		this.owner = activity;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description.
		owner.removeDialog( 3 );
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
