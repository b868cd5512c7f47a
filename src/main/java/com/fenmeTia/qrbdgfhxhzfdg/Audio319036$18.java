package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319036$18 implements Runnable {
	final Audio319036 owner;
	final AudioItem item;
	
	
	Audio319036$18(Audio319036 aplayer, AudioItem aitem) {
		owner = aplayer;
		item = aitem;
	}
	
	
	/**
	 * Fills the same fields as the track info listener, but with no track info artist, album and
	 * genre stay empty.
	 */
	@Override public final void run() {
		owner.removeDialog(3);
		Audio319036.access$5100(owner);
		Audio319036.access$5300(owner);
		owner.itemTitle = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.extra = "";
		owner.itemDuration = item.duration;
		Audio319036.access$4900(owner);
		owner.ready = true;
		owner.showDialog(2);
	}
}
