/*
 * Receives a lookup result for one item, copies it into audio's track-info fields, then closes
 * dialog 3 and opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320297TrackInfoListener implements TrackInfoListener {

	final Audio320297 audio;

	final AudioItem item;

	Audio320297TrackInfoListener(Audio320297 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		// A null info is accepted: the dialog still opens, with artist, album and year blank.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		// All fields are set before dialog 2 is shown, so it opens with this item's data.
		audio.showingTrackInfo = true;
		audio.showDialog(2);

	}
}
