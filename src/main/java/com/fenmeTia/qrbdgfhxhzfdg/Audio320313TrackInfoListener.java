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
		audio320313.removeDialog(3);
		audio320313.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			audio320313.trackInfoArtist = trackinfo.artist;
			audio320313.trackInfoAlbum = trackinfo.album;
			audio320313.trackInfoYear = trackinfo.year;
		} else
		{
			audio320313.trackInfoArtist = "";
			audio320313.trackInfoAlbum = "";
			audio320313.trackInfoYear = "";
		}
		audio320313.trackInfoShoutcast = "";
		audio320313.trackInfoDescription = item.description;
		audio320313.showingTrackInfo = true;
		audio320313.showDialog(2);
	}

	final Audio320313 audio320313;
	final AudioItem item;

	Audio320313TrackInfoListener(Audio320313 audio320313, AudioItem audioItem)
	{
		super();
		this.audio320313 = audio320313;
		item = audioItem;
	}
}
