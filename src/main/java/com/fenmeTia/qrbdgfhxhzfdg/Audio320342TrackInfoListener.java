/*
 * Listener for a file or stream info lookup of one AudioItem on the Audio320342 screen. When the
 * result arrives, onTrackInfo closes dialog 3 and puts the item's title and description and the
 * result's artist, album and year into the owner's fields. It then blanks Shoutcast and opens
 * dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320342TrackInfoListener implements TrackInfoListener {
	final Audio320342 owner;
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		owner.removeDialog(3);
	
		owner.trackInfoTitle = item.title;
		// A null trackInfo gives blank strings instead of nulls. The title and description always
		// come from the item.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is blanked on every result, so figures left by an earlier lookup do not
		// stay on the owner.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The flag is set before showDialog(2).
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	Audio320342TrackInfoListener(final Audio320342 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	final AudioItem item;
}
