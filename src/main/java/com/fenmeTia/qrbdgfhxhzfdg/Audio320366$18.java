package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320366$18 implements Runnable {
	final Audio320366 owner;
	final AudioItem audioItem;

	Audio320366$18(Audio320366 this$0, AudioItem paramAudioItem) {
		this.owner = this$0;
		this.audioItem = paramAudioItem;
	}

	/**
	 * Fallback when no track info is available. It shows only the item's own title and
	 * description.
	 */
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio320366.access$5100(this.owner);
		Audio320366.access$5300(this.owner);
		this.owner.trackInfoTitle = this.audioItem.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;
		Audio320366.access$4900(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
