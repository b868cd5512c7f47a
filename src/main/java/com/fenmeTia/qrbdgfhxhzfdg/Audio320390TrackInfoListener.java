package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320390TrackInfoListener implements TrackInfoListener {
	final AudioItem val$a;
	final Audio320390 this$0;
	
	Audio320390TrackInfoListener(Audio320390 activity, AudioItem item)
	{
		super();
		this$0 = activity;
		val$a = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackinfo)
	{
		// Dialog 3 is removed and every track-info field is set before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$a.title;
		// With no track info, artist, album and year are cleared to empty strings instead of
		// keeping earlier values.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
