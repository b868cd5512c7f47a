/*
 * Runnable that shows the track-info dialog from the item alone: dialog 3 is closed, the six
 * track-info fields are set with four of them blank, and dialog 2 is requested last.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Gives the same result as Audio320425TrackInfoListener with null track info.
 */
final class Audio320425ShowTrackInfoTask implements Runnable
{
	final Audio320425 owner;

	final AudioItem item;

	Audio320425ShowTrackInfoTask(Audio320425 audio, AudioItem audioItem)
	{
			owner = audio;
			item = audioItem;
	}
	
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
