/*
 * Runnable that opens dialog 2 on the Audio320390 activity from the stored AudioItem alone, with
 * no lookup result. It removes dialog 3, writes all six track-info text fields and raises
 * showingTrackInfo before requesting the dialog.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320390ShowTrackInfoTask implements Runnable {
	final AudioItem audioItem;
	final Audio320390 owner;
	
	Audio320390ShowTrackInfoTask(Audio320390 activity, AudioItem item)
	{
		super();
		owner = activity;
		audioItem = item;
	}
	
	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description. Artist, album, year and
		// shoutcast are cleared to empty strings.
		owner.removeDialog(3);
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
