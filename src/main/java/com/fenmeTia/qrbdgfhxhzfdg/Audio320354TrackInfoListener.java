/*
 * Success callback for an Audio320354 lookup: it removes dialog 3 and fills the owner's trackInfo
 * fields from the captured AudioItem and the returned metadata. It then sets showingTrackInfo and
 * finally shows dialog 2, so all fields are set before that call.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320354TrackInfoListener implements TrackInfoListener {
	Audio320354TrackInfoListener(final Audio320354 activity, final AudioItem item) {
		owner = activity;
		track = item;
	}
	
	final Audio320354 owner;
	final AudioItem track;


	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		owner.removeDialog(3);
		
		owner.trackInfoTitle = track.title;
		// A null trackInfo gives empty strings rather than nulls. The shoutcast field is always
		// cleared.
		if (trackInfo != null) {
			// Assigned as they are, so null fields inside a non-null trackInfo stay null.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = ""; //$NON-NLS-1$
			owner.trackInfoAlbum = ""; //$NON-NLS-1$
			owner.trackInfoYear = ""; //$NON-NLS-1$
		}
		owner.trackInfoShoutcast = ""; //$NON-NLS-1$
		owner.trackInfoDescription = track.description;
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
