package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320455$17
	implements TrackInfoListener
{
	final Audio320455 outer;
	final AudioItem item;

	Audio320455$17(Audio320455 audio320455, AudioItem item)
	{
		outer = audio320455;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		outer.removeDialog(3);

		// Reset first, then every field is set, so values from a previous track cannot remain.
		Audio320455.resetTrackInfo(outer);
		outer.trackTitle = item.title;
		if (ti != null)
		{
			outer.trackArtist = ti.artist;
			outer.trackAlbum = ti.album;
			outer.trackYear = ti.year;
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
		Audio320455.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio320455.updateTrackInfoButtons(outer);
		outer.showDialog(2);
	}
}
