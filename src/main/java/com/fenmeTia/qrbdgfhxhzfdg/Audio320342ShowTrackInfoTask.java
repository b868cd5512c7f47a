/*
 * Runnable that puts the Audio320342 screen into its track-info state using only the item. It
 * removes dialog 3, writes the item's title and description, blanks artist, album, year and
 * Shoutcast, then raises showingTrackInfo and shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320342ShowTrackInfoTask implements Runnable {
	final Audio320342 owner;
	@Override
	public final void run() {
		// This is the same as the null-trackInfo path in the TrackInfoListener.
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
	Audio320342ShowTrackInfoTask(final Audio320342 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	final AudioItem item;
}
