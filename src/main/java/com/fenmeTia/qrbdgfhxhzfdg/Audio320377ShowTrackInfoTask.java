/*
 * Fills the owner's track info fields from the item alone, then closes dialog 3 and opens dialog
 * 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 with only the item's own title and description, with the other fields blank.
 */
final class Audio320377ShowTrackInfoTask implements Runnable {
	final Audio320377 owner;
	final AudioItem item;
	
	Audio320377ShowTrackInfoTask(Audio320377 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		// Dialog 3 is removed first, so only the info dialog remains.
		this.owner.removeDialog(3);


		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		this.owner.showingTrackInfo = true;

        this.owner.showDialog(2);

	}

}
