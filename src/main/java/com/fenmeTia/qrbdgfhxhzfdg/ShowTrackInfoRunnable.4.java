package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows track info with only title and description when no metadata is available.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio320478 outer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio320478 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// dismiss the progress dialog
		this.outer.removeDialog(3);
		
		// clear any previous track info
		this.outer.purgeTrackInfoData();
		
		// set tag part checkbox states
		this.outer.setTagPartCheckBoxStates();
		
		// Set after the purge. Unlike TrackInfoLoadedListener, checkbox states here are set before
		// these fields and showingTrackInfo.
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		
		this.outer.updateTrackInfoRingtoneName();
		
		// mark the track info as showing
		this.outer.showingTrackInfo = true;
		
		// show the track info dialog
		this.outer.showDialog(2);
	}
}
