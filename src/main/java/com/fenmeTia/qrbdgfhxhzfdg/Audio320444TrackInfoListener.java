/*
 * Receives the result of a track info lookup for one AudioItem, copies it into the owning
 * activity's track info fields and swaps the progress dialog for the info dialog. Title and
 * description always come from the item; artist, album and year come from the result.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320444TrackInfoListener
	implements TrackInfoListener
{
	final Audio320444 owner;
	final AudioItem item;
	
	Audio320444TrackInfoListener(Audio320444 activity, AudioItem audioitem)
	{
		super();
		owner = activity;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the collected fields.
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		// A null result blanks the fields so details from an earlier track are not shown.
		if (trackinfo != null)
		{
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
		// Always cleared, whether or not track info arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
