/*
 * Completes a track-info lookup for one item on Audio320317 by copying data into the activity's
 * shared track-info fields. Title and description come from the item. Artist, album and year come
 * from the metadata when it is non-null. The stream field is always cleared. It then sets
 * showingTrackInfo and opens dialog 2, which reads those fields when it is prepared.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320317TrackInfoListener implements TrackInfoListener {
	final Audio320317 outer;
	final AudioItem item;

	Audio320317TrackInfoListener(Audio320317 owner, AudioItem audioitem) {
		outer = owner;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackinfo) {
		// Dialog 3 is removed first; dialog 2 is shown only after the fields are updated.
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			// Without track info, the fields are blanked rather than keeping values from an
			// earlier track.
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
