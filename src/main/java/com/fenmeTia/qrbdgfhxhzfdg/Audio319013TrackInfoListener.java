/*
 * Handles a track info result for one Audio319013 item by writing title, artist, album, year,
 * shoutcast and description into the instance's fields, setting showingTrackInfo and then opening
 * dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319013TrackInfoListener implements TrackInfoListener
{
	final Audio319013 outer;
	private final AudioItem item;

	Audio319013TrackInfoListener(Audio319013 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		// Dialog 3 is removed before the fields are set and dialog 2 is shown.
		outer.removeDialog(3);
		// Show info
		outer.trackInfoTitle = item.title;
		// A null track info leaves artist, album and year empty rather than null.
		if (trackInfo != null) {
			// Values are copied from the result as given, so a null artist, album or year in it
			// stays null.
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album; 
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = ""; 
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
