package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320362TrackInfoListener implements TrackInfoListener {
	final Audio320362 this$0;
	final AudioItem item;

	Audio320362TrackInfoListener(Audio320362 audio320362, AudioItem audioitem) {
		this.this$0 = audio320362;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackinfo) {
		// A null result still opens dialog 2, with empty artist, album and year. Dialog 3 is
		// removed first, and shoutcast is always cleared.
		this$0.removeDialog( 3 );
		this$0.trackInfoTitle = item.title;
		if( trackinfo != null ) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}
}
