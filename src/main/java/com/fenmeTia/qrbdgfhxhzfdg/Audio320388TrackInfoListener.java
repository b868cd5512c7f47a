/*
 * Receives the lookup result for one AudioItem, copies it into the Audio320388 track-info fields
 * and swaps dialog 3 for dialog 2. Artist, album and year are the only values taken from the
 * result. The stream field is emptied on every call, and showingTrackInfo is raised just before
 * showDialog(2).
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320388TrackInfoListener implements TrackInfoListener {
	final Audio320388 outer;
	final AudioItem item;

	Audio320388TrackInfoListener(Audio320388 owner,
				   AudioItem audioitem) {
		outer = owner;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackinfo) {
		outer.removeDialog(3);

		// Title and description always come from the item, not from trackinfo.
		outer.trackInfoTitle = item.title;

		// A null trackinfo blanks artist, album and year instead of keeping values from the
		// previously shown item.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
