/*
 * Writes a track-info result for one AudioItem into Audio320451's trackInfo fields, then opens
 * dialog id 2 after closing dialog id 3. Title and description always come from the item, and the
 * shoutcast field is always cleared.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320451TrackInfoListener
	implements TrackInfoListener
{
	final Audio320451	audio;
	final AudioItem		item;



	Audio320451TrackInfoListener(Audio320451 owner, AudioItem audioItem)
	{
		audio = owner;
		item = audioItem;
	}



	@Override
	public void onTrackInfo(TrackMetadata trackInfo)
	{
		// Builds the track info from the item title and description. A null trackInfo leaves
		// artist, album and year empty.
		audio.removeDialog(3);

		audio.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		// Set before showDialog(2), so the flag is already true when the dialog is requested.
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
