package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320306TrackInfoListener implements TrackInfoListener {
	
	final Audio320306 this$0;
	final AudioItem val$item;
	
	Audio320306TrackInfoListener(final Audio320306 this$0, final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
		// Closes dialog 3, fills the track info fields for val$item, then opens dialog 2.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.AssetMetadataTask = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
