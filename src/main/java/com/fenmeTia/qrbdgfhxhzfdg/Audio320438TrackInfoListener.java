/*
 * Callback that turns a track info result into the Audio320438 track-info fields and shows dialog
 * 2 after removing dialog 3.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 for one item. A null trackInfo blanks artist, album and year, but the title and
 * description still come from the item.
 */
final class Audio320438TrackInfoListener implements TrackInfoListener {
final Audio320438 owner;
final AudioItem item;
Audio320438TrackInfoListener(Audio320438 _audio, AudioItem _item) {
this.owner = _audio;
this.item = _item;
}


			@Override
			public final void onTrackInfo(TrackMetadata trackInfo) {
				owner.removeDialog(3);
				owner.trackInfoTitle = this.item.title;
				if(trackInfo != null) {
					// Fetched strings are copied as given, so a non-null trackInfo whose artist,
					// album or year is null passes those nulls on.
					owner.trackInfoArtist = trackInfo.artist;
					owner.trackInfoAlbum = trackInfo.album;
					owner.trackInfoYear = trackInfo.year;
				} else {
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
				}
				// The owner fields must be set before showDialog(2) reads them.
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = this.item.description;
				// showingTrackInfo is set on every call, with or without fetched data.
				owner.showingTrackInfo = true;
				owner.showDialog(2);
			}
        }
