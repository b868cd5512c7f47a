package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320362ShowTrackInfoTask implements Runnable {
	final Audio320362 this$0;
	final AudioItem item;

	Audio320362ShowTrackInfoTask(Audio320362 audio320362, AudioItem audioitem) {
		this.this$0 = audio320362;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description.
		this$0.removeDialog( 3 );
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}
}
