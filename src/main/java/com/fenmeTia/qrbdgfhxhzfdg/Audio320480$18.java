package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the item's title and description with all other fields blank. Unlike the listener, the
 * view is shown before the fields are set.
 */
final class Audio320480$18 implements Runnable
{
	final Audio320480 this$0;
	final AudioItem item;
	
	Audio320480$18(Audio320480 audio, AudioItem audioitem)
	{
		this$0 = audio;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio320480.createTrackInfoDialog(this$0);
		Audio320480.showTrackInfoView(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio320480.removePleaseWaitDialog(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
