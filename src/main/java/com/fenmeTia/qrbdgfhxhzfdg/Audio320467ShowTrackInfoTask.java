/*
 * Builds the info dialog for an Audio320467 activity straight from one AudioItem, without any
 * lookup result. Shoutcast is emptied along with the other fields. Dialog 3 is removed first and
 * showingTrackInfo is set before dialog 2 opens, all on the UI thread.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album and year
 * are cleared.
 */
final class Audio320467ShowTrackInfoTask implements Runnable 
{
	final Audio320467 activity;
	final AudioItem item;
	
	Audio320467ShowTrackInfoTask(final Audio320467 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
