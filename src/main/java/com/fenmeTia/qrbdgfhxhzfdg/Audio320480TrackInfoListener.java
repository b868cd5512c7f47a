package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320480TrackInfoListener implements TrackInfoListener
{
	final Audio320480 this$0;
	final AudioItem item;
	
	Audio320480TrackInfoListener(Audio320480 audio, AudioItem audioitem)
	{
		this$0 = audio;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blank. Title and description always come
		// from the item, and shoutcast is always blank here.
		if (trackInfo == null)
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
		}
		else
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
		}
			
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
