/*
 * Callback for one AudioItem on an Audio320406. onTrackInfo copies the item's title and
 * description and the result's artist, album and year into the activity's trackInfo fields, then
 * opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Asynchronous callback for displaying track info.
 */
final class Audio320406TrackInfoListener implements TrackInfoListener {
	private final AudioItem item;
	private final Audio320406 audio;
	Audio320406TrackInfoListener(Audio320406 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info blanks artist, album and year
		// so no earlier track's values remain.
		audio.removeDialog(3);
		// The title is always taken from the item.
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} 
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is blanked on every call, with or without info.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
    	// All fields are updated before the dialog opens.
    	audio.showDialog(2);
	}
	
}
