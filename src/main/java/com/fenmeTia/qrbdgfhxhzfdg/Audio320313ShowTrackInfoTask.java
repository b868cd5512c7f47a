/*
 * Runnable for the case where no lookup data exists. It calls removeDialog and showDialog, so it
 * must run on the UI thread, and it overwrites every trackInfo field so nothing from an earlier
 * track leaks in.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Same as the info-result path but with no lookup data: only the title and description come from
 * the item.
 */
final class Audio320313ShowTrackInfoTask
	implements Runnable
{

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

	final Audio320313 owner;
	final AudioItem item;

	Audio320313ShowTrackInfoTask(Audio320313 owner, AudioItem audioItem)
	{
		super();
		this.owner = owner;
		item = audioItem;
	}
}
