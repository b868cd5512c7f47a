/*
 * Fills the player's m-prefixed track info fields from one item and the lookup result, then opens
 * dialog 2. The title and description always come from the item and the shoutcast field is always
 * cleared; only artist, album and year depend on the result.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319036TrackInfoListener implements TrackInfoListener {
	final Audio319036 owner;
	final AudioItem item;
	
	
	Audio319036TrackInfoListener(Audio319036 aplayer, AudioItem aitem) {
		owner = aplayer;
		item = aitem;
	}
	
	
	/**
	 * Info may be null, in which case artist, album and year become empty. mShowingTrackInfo is set only once
	 * the fields are filled.
	 */
	@Override public final void onTrackInfo(TrackMetadata info) {
		owner.removeDialog(3);
		owner.mTrackInfoTitle = item.title;
		
		if (info != null) {
			owner.mTrackInfoArtist = info.artist;
			owner.mTrackInfoAlbum = info.album;
			owner.mTrackInfoYear = info.year;
		} else {
			owner.mTrackInfoArtist = "";
			owner.mTrackInfoAlbum = "";
			owner.mTrackInfoYear = "";
		}
		
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		owner.mShowingTrackInfo = true;
		owner.showDialog(2);
	}
}
