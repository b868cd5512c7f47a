/*
 * Receives a track info result for one item and copies it into the owning activity's dialog fields
 * before swapping dialog 3 for dialog 2. Title and description always come from the item. Artist,
 * album and year come from the result when there is one and are blanked otherwise, and the
 * shoutcast field is always cleared.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320366TrackInfoListener implements TrackInfoListener {
	final Audio320366 owner;
	final AudioItem audioItem;

	Audio320366TrackInfoListener(Audio320366 activity, AudioItem audioItem) {
		this.owner = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		// The item's own title is used even when a result arrives, because nothing from the result
		// is written into the title.
		this.owner.trackInfoTitle = this.audioItem.title;
		// With no track info, artist, album and year are blanked so that values from an earlier
		// track don't show.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// This field is always blank for this item.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;
		// The flag is set before showDialog.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
