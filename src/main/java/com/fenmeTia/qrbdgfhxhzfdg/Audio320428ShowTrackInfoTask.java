/*
 * Runnable that closes dialog 3, writes the owner's track-info fields, sets showingTrackInfo and
 * then requests dialog 2, so the info dialog never opens over the progress dialog.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the item's own title and description with all lookup fields empty.
 */
final class Audio320428ShowTrackInfoTask
	implements Runnable
{

	final Audio320428 owner;
	final AudioItem item;

	Audio320428ShowTrackInfoTask(Audio320428 activity, AudioItem audioitem)
	{
		owner = activity;
		this.item = audioitem;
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
