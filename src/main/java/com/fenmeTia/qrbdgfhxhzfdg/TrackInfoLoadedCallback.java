package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the owner's track-info fields from the loaded info, or blanks them when trackInfo is null,
 * then swaps dialog 3 for dialog 2. Title and description always come from the item.
 */
final class TrackInfoLoadedCallback implements TrackInfoListener
{
	final Audio320425 owner;

	final AudioItem item;

	TrackInfoLoadedCallback(Audio320425 audio, AudioItem audioItem)
	{
			owner = audio;
			item = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio320425.access$5100(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio320425.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio320425.access$5300(owner);
		owner.showDialog(2);
	}
}
