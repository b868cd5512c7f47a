/*
 * A Runnable that swaps dialog 3 for dialog 2 on an Audio320369 owner when no looked-up metadata
 * is used. It writes every shared trackInfo field from the item alone, sets showingTrackInfo, and
 * then opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows track info with only title and description; artist, album and year are always cleared.
 */
final class Audio320369ShowTrackInfoTask implements Runnable {

	Audio320369ShowTrackInfoTask(Audio320369 activity, AudioItem audioitem) {
		owner = activity;
		item = audioitem;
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

	final Audio320369 owner;
	final AudioItem item;
}
