package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320390ShowTrackInfoTask implements Runnable {
	final AudioItem val$a;
	final Audio320390 this$0;
	
	Audio320390ShowTrackInfoTask(Audio320390 activity, AudioItem item)
	{
		super();
		this$0 = activity;
		val$a = item;
	}
	
	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description. Artist, album, year and
		// shoutcast are cleared to empty strings.
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
