package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320458ShowTrackInfoTask implements Runnable
{
	Audio320458ShowTrackInfoTask(final Audio320458 localactivity, final AudioItem localitem) {
		super();
		this.activity = localactivity;
		this.item = localitem;
	}
	final Audio320458 activity;
	final AudioItem item;
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		String s = this.item.title;
		this.activity.trackInfoTitle = s;
		s = "";
		this.activity.trackInfoArtist = s;
		s = "";
		this.activity.trackInfoAlbum = s;
		s = "";
		this.activity.trackInfoYear = s;
		s = "";
		this.activity.trackInfoShoutcast = s;
		s = this.item.description;
		this.activity.trackInfoDescription = s;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
