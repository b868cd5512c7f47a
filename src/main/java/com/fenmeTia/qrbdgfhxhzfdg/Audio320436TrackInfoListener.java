package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320436TrackInfoListener implements TrackInfoListener
{

	Audio320436TrackInfoListener( Audio320436 audio320436, AudioItem audioitem )
	{
		this$0 = audio320436;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo( TrackMetadata trackinfo )
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog( 3 );
		this$0.trackInfoTitle = item.title;
		// Null trackinfo blanks artist, album and year. Title and description always come from
		// item, and shoutcast is always cleared.
		if ( trackinfo != null )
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
		this$0.trackInfoDescription = item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}

	final Audio320436 this$0;
	final AudioItem item;
}
