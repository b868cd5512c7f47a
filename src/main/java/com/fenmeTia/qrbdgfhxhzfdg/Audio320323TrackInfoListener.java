/*
 * Callback tied to one AudioItem. When a lookup for Audio320323 completes, it copies the result's
 * artist, album and year into the activity's track info fields, takes the title and description
 * from the item, clears the shoutcast text and marks the info dialog as showing.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320323TrackInfoListener implements TrackInfoListener {
	final com.fenmeTia.qrbdgfhxhzfdg.Audio320323 outer;
	final AudioItem item;
	
	Audio320323TrackInfoListener(com.fenmeTia.qrbdgfhxhzfdg.Audio320323 host, AudioItem item) {
		outer = host;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata mResult) {
		// Dialog 3 is removed before dialog 2 is shown; a null result blanks artist, album and
		// year instead of keeping the earlier values.
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		if (mResult != null) {
			outer.trackInfoArtist = mResult.artist;
			outer.trackInfoAlbum = mResult.album;
			outer.trackInfoYear = mResult.year;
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
