package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320306ShowTrackInfoTask implements Runnable {
	
	final Audio320306 this$0;
	final AudioItem val$item;
	
	Audio320306ShowTrackInfoTask(final Audio320306 this$0, final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.AssetMetadataTask = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
