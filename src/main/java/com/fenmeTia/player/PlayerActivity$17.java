package com.fenmeTia.player;

/**
 * Fills the track-info fields, removes dialog 3 and then shows dialog 2.
 */
final class PlayerActivity$17 implements TrackInfoListener 
{
	final PlayerActivity activity;
	final AudioItem item;
	PlayerActivity$17(final PlayerActivity activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo item)
	{
		this.activity.removeDialog(3);
		PlayerActivity.access$5100(this.activity);
		// Title and description always come from the audio item, never from the lookup result.
		this.activity.trackInfoTitle = this.item.title;
		// A null result clears artist, album and year so that the previous track's values are not
		// shown.
		if (item != null)
		{
			this.activity.trackInfoArtist = item.artist;
			this.activity.trackInfoAlbum = item.album;
			this.activity.trackInfoYear = item.year;
		}
		else
		{
			final PlayerActivity activity = this.activity;
			final String trackInfoArtist = "";
			activity.trackInfoArtist = trackInfoArtist;
			this.activity.trackInfoAlbum = trackInfoArtist;
			this.activity.trackInfoYear = trackInfoArtist;
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		PlayerActivity.access$4900(this.activity);
		this.activity.showingTrackInfo = true;
		PlayerActivity.access$5300(this.activity);
		this.activity.showDialog(2);
	}
}
