/*
 * On each result, for the AudioItem given at construction, dialog 3 is removed first and dialog 2
 * is shown only after every field, showingTrackInfo included, has been set.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the activity's track info fields from the lookup result and shows dialog 2.
 */
final class Audio320333TrackInfoListener implements TrackInfoListener
{
	final Audio320333 activity;
	final AudioItem item;
	
	Audio320333TrackInfoListener(Audio320333 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	
	@Override
	public void onTrackInfo(TrackMetadata trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		
		// A null result leaves the artist, album and year as empty strings instead of null.
		if (trackinfo != null)
		{
			// A non-null result is copied field by field without checks, so a null artist, album
			// or year inside it stays null.
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// The shoutcast field is cleared on both branches.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The flag is set before showDialog(2) runs.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
