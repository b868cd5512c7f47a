/*
 * Shows a track info result for one AudioItem on Audio320480. Dialog 3 is removed and the title is
 * taken from the item. The two branches differ only in whether artist, album and year come from
 * the result or are blank. showingTrackInfo is set and dialog 2 is shown last.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320480TrackInfoListener implements TrackInfoListener
{
	final Audio320480 owner;
	final AudioItem item;
	
	Audio320480TrackInfoListener(Audio320480 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blank. Title and description always come
		// from the item, and shoutcast is always blank here.
		if (trackInfo == null)
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
		}
		else
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
		}
			
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
