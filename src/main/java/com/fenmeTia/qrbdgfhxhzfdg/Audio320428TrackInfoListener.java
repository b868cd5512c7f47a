package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the item's own title and description together with the fields from the lookup.
 */
final class Audio320428TrackInfoListener implements TrackInfoListener
{
	final Audio320428 this$0;

	final AudioItem val$item;

	Audio320428TrackInfoListener(Audio320428 audio320428, AudioItem audioitem)
	{
		this$0 = audio320428;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$item.title;
		// A null result leaves artist, album and year as empty strings instead of null.
		if(trackinfo != null)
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
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
