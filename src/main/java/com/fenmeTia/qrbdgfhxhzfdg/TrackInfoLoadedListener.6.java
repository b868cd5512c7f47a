package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track info fields from loaded metadata and shows dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio320478 outer;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio320478 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// dismiss the progress dialog
		this.outer.removeDialog(3);
		
		// clear any previous track info
		this.outer.purgeTrackInfoData();
		
		// Set after purgeTrackInfoData so the purge cannot clear these values.
		this.outer.trackInfoTitle = this.item.title;
		
		// info may be null
		if (info != null) {
			// A null info leaves artist, album and year empty.
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		
		// Always empty on this path.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		
		this.outer.updateTrackInfoRingtoneName();
		
		// mark the track info as showing
		this.outer.showingTrackInfo = true;
		
		// set tag part checkbox states
		this.outer.setTagPartCheckBoxStates();
		
		// show the track info dialog
		this.outer.showDialog(2);
	}
}
