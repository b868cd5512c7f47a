/*
 * A Runnable that puts the AudioItem's title and description into the Audio320478 track info
 * fields and blanks artist, album, year and shoutcast. It removes dialog 3 before any field
 * changes and shows dialog 2 only after all fields and track_info_showing_ are set.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows track info with only title and description when no metadata is available.
 */
final class Audio320478ShowTrackInfoTask implements Runnable {
	final Audio320478 outer;
	final AudioItem item;
	
	Audio320478ShowTrackInfoTask(Audio320478 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// dismiss the progress dialog
		this.outer.removeDialog(3);
		
		this.outer.track_info_title_ = this.item.title;
		this.outer.track_info_artist_ = "";
		this.outer.track_info_album_ = "";
		this.outer.track_info_year_ = "";
		this.outer.track_info_shoutcast_ = "";
		this.outer.track_info_description_ = this.item.description;
		
		// mark the track info as showing
		this.outer.track_info_showing_ = true;
		
		// show the track info dialog
		this.outer.showDialog(2);
	}
}
