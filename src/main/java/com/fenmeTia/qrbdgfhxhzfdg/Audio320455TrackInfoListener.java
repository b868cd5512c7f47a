/*
 * Receives the result of a track lookup for one item and shows it in the owner's dialog 2. Dialog
 * 3 is removed first. The title and description come from the held item, artist, album and year
 * come from the result, and the shoutcast field is always cleared before the dialog opens.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320455TrackInfoListener
	implements TrackInfoListener
{
	final Audio320455 outer;
	final AudioItem item;

	Audio320455TrackInfoListener(Audio320455 owner, AudioItem item)
	{
		outer = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		outer.removeDialog(3);

		// Every field is set, so values from a previous track cannot remain.
		outer.trackTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else
		{
			// With no track info, the artist, album and year are shown blank.
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
