package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and year.
 */
final class Audio319031$17 implements TrackInfoListener {
	final Audio319031 owner;
	final AudioItem item;
	
	Audio319031$17(Audio319031 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		// Reset first so fields not set below don't keep a previous track's values.
		Audio319031.resetTrackInfo(owner);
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
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio319031.populateTrackInfo(owner);
		owner.showingTrackInfo = true;
		// Refreshed only after showingTrackInfo is set.
		Audio319031.refreshTrackInfoPanel(owner);
		owner.showDialog(2);
	}
}
