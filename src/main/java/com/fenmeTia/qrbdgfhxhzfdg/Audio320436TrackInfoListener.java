/*
 * Callback for a track info request on one AudioItem. It merges the fetched artist, album and year
 * with the item's own title and description into the Audio320436 fields, then replaces dialog 3
 * with dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320436TrackInfoListener implements TrackInfoListener
{

	Audio320436TrackInfoListener( Audio320436 activity, AudioItem audioitem )
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo( TrackMetadata trackinfo )
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog( 3 );
		owner.trackInfoTitle = item.title;
		// Null trackinfo blanks artist, album and year. Title and description always come from
		// item, and shoutcast is always cleared.
		if ( trackinfo != null )
		{
			// Fetched values are copied as given, so a non-null TrackMetadata whose fields are
			// null passes those nulls on.
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}

	final Audio320436 owner;
	final AudioItem item;
}
