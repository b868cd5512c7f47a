package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the item's own title and description with all lookup fields empty.
 */
final class Audio320428ShowTrackInfoTask
	implements Runnable
{

	final Audio320428 this$0;
	final AudioItem val$item;

	Audio320428ShowTrackInfoTask(Audio320428 audio320428, AudioItem audioitem)
	{
		this$0 = audio320428;
		this.val$item = audioitem;
	}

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
