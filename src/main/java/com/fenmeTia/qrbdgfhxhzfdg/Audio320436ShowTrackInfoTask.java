package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * This handles the case with no track info. Artist, album, year and shoutcast are blanked, and
 * title and description come from item.
 */
final class Audio320436ShowTrackInfoTask implements Runnable
{

	Audio320436ShowTrackInfoTask( Audio320436 audio320436, AudioItem audioitem )
	{
		this$0 = audio320436;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown.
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

	final Audio320436 this$0;
	final AudioItem item;
}
