package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track-info fields, removes dialog 3 and then shows dialog 2.
 */
final class Audio320467TrackInfoListener implements TrackInfoListener 
{
	final Audio320467 activity;
	final AudioItem item;
	Audio320467TrackInfoListener(final Audio320467 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackMetadata item)
	{
		this.activity.removeDialog(3);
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
			final Audio320467 activity = this.activity;
			final String trackInfoArtist = "";
			activity.trackInfoArtist = trackInfoArtist;
			this.activity.trackInfoAlbum = trackInfoArtist;
			this.activity.trackInfoYear = trackInfoArtist;
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
