/*
 * Applies a lookup result for one Audio320371 item to the owner's shared trackInfo fields, then
 * swaps dialog 3 for dialog 2. Every field is written on both branches, so the dialog never mixes
 * values from two tracks. The shoutcast text is always cleared, because this path carries no
 * stream statistics.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * A null trackInfo blanks artist, album and year. Title and description always come from the item.
 */
final class Audio320371TrackInfoListener implements TrackInfoListener {

	final Audio320371 outer;

	final AudioItem item;

	Audio320371TrackInfoListener(Audio320371 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		// Track info loading dialog
		outer.removeDialog(3);

		outer.trackInfoTitle = this.item.title;

		if (null != trackInfo) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;

		// Set before showDialog(2), so the flag is already true when the dialog is requested.
		outer.showingTrackInfo = true;

		// Track info dialog
		outer.showDialog(2);
	}
}
