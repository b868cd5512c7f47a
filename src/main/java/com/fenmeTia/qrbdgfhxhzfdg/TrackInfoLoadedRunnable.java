package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Gives the same result as TrackInfoLoadedCallback with null track info, except that access$5300
 * runs before the fields are set.
 */
final class TrackInfoLoadedRunnable implements Runnable
{
	final Audio320425 owner;

	final AudioItem item;

	TrackInfoLoadedRunnable(Audio320425 audio, AudioItem audioItem)
	{
			owner = audio;
			item = audioItem;
	}
	
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio320425.access$5100(owner);
		Audio320425.access$5300(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio320425.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
