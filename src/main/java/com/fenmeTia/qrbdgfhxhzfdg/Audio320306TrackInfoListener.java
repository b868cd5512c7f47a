/*
 * Writes a lookup result for one item into an Audio320306's track fields and opens dialog 2 with
 * them.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320306TrackInfoListener implements TrackInfoListener {
	
	final Audio320306 owner;
	final AudioItem item;
	
	Audio320306TrackInfoListener(final Audio320306 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
		// Closes dialog 3, fills the track info fields for item, then opens dialog 2.
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog; artist, album and year become empty rather than
		// keeping older values.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.AssetMetadataTask = this.item.description;
		// Raised last, so the flag is true only once all fields hold this item's data.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
