/*
 * Callback bound to one AudioItem that fills Audio320321's track info fields when a lookup
 * finishes and then shows dialog 2. Title and description always come from the bound item and
 * artist, album and year from the result, while the shoutcast text is always cleared.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320321TrackInfoListener implements TrackInfoListener
{
	final Audio320321 audio;
	final AudioItem item;

	Audio320321TrackInfoListener(Audio320321 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	/**
	 * Swaps dialog 3 for dialog 2. A null trackinfo blanks artist, album and year so an earlier
	 * track's values do not linger.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata trackinfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
