package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track info fields from the lookup, then swaps dialog 3 for dialog 2.
 */
final class AudioListActivity$17 implements TrackInfoListener {
	final AudioListActivity owner;
	final AudioItem item;
	
	AudioListActivity$17(AudioListActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		this.owner.removeDialog(3);

		AudioListActivity.clearTrackInfoViews(this.owner);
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

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

        // All fields are set first, since this builds the text from them.
        AudioListActivity.updateTrackInfoText(this.owner);
		this.owner.showingTrackInfo = true;

        AudioListActivity.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);

	}

}
