/*
 * Callback for a finished track info fetch on one item. onTrackInfo copies the item's title and
 * description, plus any fetched artist, album and year, into the owner's fields, then replaces
 * dialog 3 with dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the owner's track-info fields from the item plus the fetched info, then closes dialog 3
 * and shows dialog 2.
 */
final class Audio320439TrackInfoListener implements TrackInfoListener {

	Audio320439TrackInfoListener(Audio320439 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		// A null info leaves artist, album and year empty rather than null.
		if (info != null) {
			// Fetched values are copied as they are, so a null field inside info reaches the owner
			// as null rather than empty.
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio320439 owner;
	final AudioItem item;
}
