package com.fenmeTia.player;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album and year
 * are cleared.
 */
final class PlayerActivity$18 implements Runnable 
{
	final PlayerActivity activity;
	final AudioItem item;
	
	PlayerActivity$18(final PlayerActivity activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		PlayerActivity.access$5100(this.activity);
		PlayerActivity.access$5300(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		final PlayerActivity activity = this.activity;
		final String s = "";
		activity.trackInfoArtist = s;
		this.activity.trackInfoAlbum = s;
		this.activity.trackInfoYear = s;
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		PlayerActivity.access$4900(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
