package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the item's title and description with all other fields blank.
 */
final class Audio320480ShowTrackInfoTask implements Runnable
{
	final Audio320480 this$0;
	final AudioItem item;
	
	Audio320480ShowTrackInfoTask(Audio320480 audio, AudioItem audioitem)
	{
		this$0 = audio;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
