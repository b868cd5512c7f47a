/*
 * Callback for a finished track lookup on Audio320456. It copies the item's title and description
 * and the result's artist, album and year into the owner's trackInfo fields, always blanks
 * trackInfoShoutcast, flags the dialog as showing and opens dialog 2. Every field is written on
 * each call, so no value from a previous track remains.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320456TrackInfoListener implements  TrackInfoListener {
			Audio320456TrackInfoListener(Audio320456 activity, AudioItem item) {
		owner = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTitle = audioItem.title;
		// A null info leaves artist, album and year empty.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}

	private final Audio320456 owner;
	private final AudioItem audioItem;
}
