/*
 * TrackInfoListener for one captured AudioItem. Each callback rewrites every track info field on
 * the owner: title and description come from the item, and artist, album and year come from the
 * result. It then sets the showing flag and opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320362TrackInfoListener implements TrackInfoListener {
	final Audio320362 owner;
	final AudioItem item;

	Audio320362TrackInfoListener(Audio320362 activity, AudioItem audioitem) {
		this.owner = activity;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackinfo) {
		// A null result still opens dialog 2, with empty artist, album and year. Dialog 3 is
		// removed first, and shoutcast is always cleared.
		owner.removeDialog( 3 );
		owner.trackInfoTitle = item.title;
		if( trackinfo != null ) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
