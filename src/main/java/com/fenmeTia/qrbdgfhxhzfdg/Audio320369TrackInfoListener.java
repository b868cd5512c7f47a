/*
 * Applies a track-info lookup result for one Audio320369 item to the owner's shared dialog fields.
 * Dialog 3 is removed first. Title and description come from the item, artist, album and year from
 * the result, and the shoutcast text is always blank. Dialog 2 is opened last, after every field
 * is written.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320369TrackInfoListener implements TrackInfoListener {

	Audio320369TrackInfoListener(Audio320369 activity, AudioItem audioitem) {
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackinfo) {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		// A null result clears artist, album and year so values from an earlier track are not
		// shown.
		if(trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist ="";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Fields are set before showDialog(2) so it reads this track's values.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio320369 owner;
	final AudioItem item;
}
