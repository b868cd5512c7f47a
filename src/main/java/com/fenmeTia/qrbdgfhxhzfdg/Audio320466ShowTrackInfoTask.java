/*
 * Runnable that replaces dialog 3 with dialog 2 on an Audio320466 activity, using one AudioItem's
 * own text and no lookup result. Its calls to removeDialog and showDialog tie it to the activity's
 * UI thread.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320466ShowTrackInfoTask implements Runnable
{

	final Audio320466	owner;
	final AudioItem		item;

	Audio320466ShowTrackInfoTask(Audio320466 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description and clears the other fields.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);


		owner.trackInfoTitle =       item.title;
		owner.trackInfoArtist =      "";
		owner.trackInfoAlbum =       "";
		owner.trackInfoYear =        "";
		owner.trackInfoShoutcast =   "";
		owner.trackInfoDescription = item.description;


		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
