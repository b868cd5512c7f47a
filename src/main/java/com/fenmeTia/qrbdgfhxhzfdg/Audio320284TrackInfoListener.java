/*
 * Copies tag metadata fetched for one AudioItem into the owning Audio320284's trackInfo fields and
 * opens dialog 2. Title and description always come from the item, and showingTrackInfo is set
 * before showDialog.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

// Fills in and shows the track info dialog once the track info has been queried
final class Audio320284TrackInfoListener implements TrackInfoListener {
	final Audio320284 audio;
	final AudioItem item;
	
	Audio320284TrackInfoListener(Audio320284 act, AudioItem aItem) {
		audio = act;
		item = aItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		
		audio.trackInfoTitle = item.title;
		// Without info, artist, album and year are blank rather than left as they were.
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
		// Cleared so stream server text left from an earlier dialog isn't shown beside these tags.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}
