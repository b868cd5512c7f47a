package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319036$17 implements TrackInfoListener {
	final Audio319036 owner;
	final AudioItem item;
	
	
	Audio319036$17(Audio319036 aplayer, AudioItem aitem) {
		owner = aplayer;
		item = aitem;
	}
	
	
	/**
	 * Info may be null, in which case artist, album and genre become empty. ready is set only once
	 * the fields are filled.
	 */
	@Override public final void onInfoReady(TrackInfo info) {
		owner.removeDialog(3);
		Audio319036.access$5100(owner);
		owner.itemTitle = item.title;
		
		if (info != null) {
			owner.artist = info.artist;
			owner.album = info.album;
			owner.genre = info.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		
		owner.extra = "";
		owner.itemDuration = item.duration;
		Audio319036.access$4900(owner);
		owner.ready = true;
		Audio319036.access$5300(owner);
		owner.showDialog(2);
	}
}
