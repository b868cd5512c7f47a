/*
 * Runnable that shows one item in the player's dialog 2 using only what the item carries. It
 * closes dialog 3, writes the m-prefixed track info fields and mShowingTrackInfo, then calls
 * showDialog(2) last so the dialog opens on filled fields.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319036ShowTrackInfoTask implements Runnable {
	final Audio319036 owner;
	final AudioItem item;
	
	
	Audio319036ShowTrackInfoTask(Audio319036 aplayer, AudioItem aitem) {
		owner = aplayer;
		item = aitem;
	}
	
	
	/**
	 * Fills the same fields as the track info listener, but with no track info artist, album and
	 * year stay empty.
	 */
	@Override public final void run() {
		owner.removeDialog(3);
		owner.mTrackInfoTitle = item.title;
		owner.mTrackInfoArtist = "";
		owner.mTrackInfoAlbum = "";
		owner.mTrackInfoYear = "";
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		owner.mShowingTrackInfo = true;
		owner.showDialog(2);
	}
}
