package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320444ShowTrackInfoTask
	implements Runnable
{
	final Audio320444 this$0;
	final AudioItem val$item;
	
	Audio320444ShowTrackInfoTask(Audio320444 audio320444, AudioItem audioitem)
	{
		super();
		this$0 = audio320444;
		val$item = audioitem;
	}
	
	/**
	 * Shows the item's own title and description, with the other track fields blank.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
