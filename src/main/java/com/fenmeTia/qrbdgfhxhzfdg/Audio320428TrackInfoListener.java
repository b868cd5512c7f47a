/*
 * Listener for one item's lookup result that fills the owner's track-info fields and then requests
 * dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the item's own title and description together with the fields from the lookup.
 */
final class Audio320428TrackInfoListener implements TrackInfoListener
{
	final Audio320428 owner;

	final AudioItem item;

	Audio320428TrackInfoListener(Audio320428 activity, AudioItem audioitem)
	{
		owner = activity;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings instead of null.
		if(trackinfo != null)
		{
		    // Copied as received, so a null artist, album or year in the result stays null.
		    owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
		    owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is blanked on every result, so nothing from an earlier track remains in that
		// section.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
