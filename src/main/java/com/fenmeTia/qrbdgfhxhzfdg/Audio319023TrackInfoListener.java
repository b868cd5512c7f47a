/*
 * Receives a tag lookup result for one item and shows it in the owning Audio319023's track info
 * dialog. Dialog 3 is removed first. Title, artist, album, year, trackInfoAlbumShoutcast and
 * description are then written, and showingTrackInfo is set just before dialog 2 is shown.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319023TrackInfoListener implements TrackInfoListener {
	final Audio319023 owner;
	final AudioItem item;

	Audio319023TrackInfoListener(Audio319023 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track never
		// remain.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoAlbumShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
