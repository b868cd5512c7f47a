/*
 * Runnable that closes dialog 3 and opens dialog 2 on an Audio320306, filling its track fields
 * from the item alone.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320306ShowTrackInfoTask implements Runnable {
	
	final Audio320306 owner;
	final AudioItem item;
	
	Audio320306ShowTrackInfoTask(final Audio320306 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		// The item's description is stored in the field AssetMetadataTask.
		this.owner.AssetMetadataTask = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
