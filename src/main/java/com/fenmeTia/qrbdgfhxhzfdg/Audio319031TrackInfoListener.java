/*
 * Listener that copies a metadata result for one bound AudioItem into the owner's track-info
 * fields and shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and year.
 */
final class Audio319031TrackInfoListener implements TrackInfoListener {
	final Audio319031 owner;
	final AudioItem item;
	
	Audio319031TrackInfoListener(Audio319031 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is set to an empty string on both branches, and description always
		// comes from the item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
