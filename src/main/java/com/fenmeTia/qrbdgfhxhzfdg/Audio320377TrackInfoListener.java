/*
 * Completion callback for a file or asset info lookup on one AudioItem. It closes dialog 3, copies
 * the item's title and description and the result's artist, album and year into the owner's
 * fields, then opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track info fields from the lookup, then swaps dialog 3 for dialog 2.
 */
final class Audio320377TrackInfoListener implements TrackInfoListener {
	final Audio320377 owner;
	final AudioItem item;
	
	Audio320377TrackInfoListener(Audio320377 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {

		this.owner.removeDialog(3);

		this.owner.trackInfoTitle = this.item.title;

        // With no track info, artist, album and year are blanked so values from an earlier track
        // don't show.
        if (trackInfo != null) {

            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;

        } else {

            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";

        }

		// The shoutcast text is always cleared, so no listener statistics from an earlier lookup
		// remain.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		this.owner.showingTrackInfo = true;

		this.owner.showDialog(2);

	}

}
