/*
 * Gives the Audio320333 owner the same field state that Audio320333TrackInfoListener produces for
 * a null result, so dialog 2 looks the same whether this task runs or the listener gets null.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 with only the item's title and description. Every other track field is blanked.
 */
final class Audio320333ShowTrackInfoTask implements Runnable
{
	final Audio320333 activity;
	final AudioItem item;
	
	Audio320333ShowTrackInfoTask(Audio320333 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	
	@Override
	public void run()
	{
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// showingTrackInfo is set just before showDialog(2), in the same order the listener uses.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
