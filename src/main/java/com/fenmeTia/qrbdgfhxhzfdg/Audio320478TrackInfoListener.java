/*
 * Fills the Audio320478 track info fields for one AudioItem when a track info result arrives, then
 * shows dialog 2. The title and description always come from the item. Artist, album and year come
 * from the result, or are blank when it is null. Dialog 3 is removed before any field changes.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track info fields from loaded metadata and shows dialog 2.
 */
final class Audio320478TrackInfoListener implements TrackInfoListener {
	final Audio320478 outer;
	final AudioItem item;
	
	Audio320478TrackInfoListener(Audio320478 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		// dismiss the progress dialog
		this.outer.removeDialog(3);
		
		this.outer.track_info_title_ = this.item.title;
		
		// info may be null
		if (info != null) {
			// A null info leaves artist, album and year empty.
			this.outer.track_info_artist_ = info.artist;
			this.outer.track_info_album_ = info.album;
			this.outer.track_info_year_ = info.year;
		} else {
			this.outer.track_info_artist_ = "";
			this.outer.track_info_album_ = "";
			this.outer.track_info_year_ = "";
		}
		
		// Always empty on this path.
		this.outer.track_info_shoutcast_ = "";
		this.outer.track_info_description_ = this.item.description;
		
		// mark the track info as showing
		this.outer.track_info_showing_ = true;
		
		// show the track info dialog
		this.outer.showDialog(2);
	}
}
