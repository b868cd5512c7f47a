package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320444TrackInfoListener
	implements TrackInfoListener
{
	final Audio320444 this$0;
	final AudioItem val$item;
	
	Audio320444TrackInfoListener(Audio320444 audio320444, AudioItem audioitem)
	{
		super();
		this$0 = audio320444;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the collected fields.
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$item.title;
		// A null result blanks the fields so details from an earlier track are not shown.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, whether or not track info arrived.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
