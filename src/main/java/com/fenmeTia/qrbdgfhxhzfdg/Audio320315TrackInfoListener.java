/*
 * Callback that fills the Audio320315 track info fields from a lookup result for the AudioItem
 * bound at construction, then swaps progress dialog 3 for popup dialog 2. Every field is written
 * on each call, so values from an earlier track never remain.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320315TrackInfoListener implements TrackInfoListener {

	final Audio320315 audio;
	final AudioItem item;

	Audio320315TrackInfoListener(Audio320315 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(TrackMetadata info) {
		// dialog 3: progress while getting track info
		audio.removeDialog(3);

		// Title and description always come from the item; the other fields come from info, or are
		// blank when info is null.
		audio.trackInfoTitle = item.title;

		if (null != info) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
			// The stream field is blank in both branches; only artist, album and year depend on
			// info.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
		}

		// Set before showDialog(2) so the popup is built with the fields filled in.
		audio.showingTrackInfo = true;

		// dialog 2: track info popup
		audio.showDialog(2);
	}
}
