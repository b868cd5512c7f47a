/*
 * Callback for a finished track info lookup on the AudioItem bound at construction. Each call
 * overwrites every trackInfo field on the owner and keeps the stream field blank. It sets
 * showingTrackInfo before showDialog(2), so dialog setup finds the flag already set.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track info fields from the lookup result, uses empty strings when none came back, then
 * opens dialog 2.
 */
final class Audio320313TrackInfoListener
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackMetadata trackinfo)
	{
		// Dialog 3 is cleared before dialog 2 opens.
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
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
		owner.showDialog(2);
	}

	final Audio320313 owner;
	final AudioItem item;

	Audio320313TrackInfoListener(Audio320313 owner, AudioItem audioItem)
	{
		super();
		this.owner = owner;
		item = audioItem;
	}
}
