/*
 * Answers one track lookup for Audio320471, combining the result with the item stored at
 * construction. Dialog 3 is removed first and every info field is then written. Only after that
 * are showingTrackInfo and dialog 2 set, so the fields are ready when showDialog runs. The
 * shoutcast field is always emptied on this path.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320471TrackInfoListener implements TrackInfoListener {
	final Audio320471 audio;
	final AudioItem item;
	
	Audio320471TrackInfoListener(Audio320471 instance, AudioItem item) {
		this.audio = instance;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		// Without track info, artist, album and year are set empty so values from an earlier track
		// are not shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
