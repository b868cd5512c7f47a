/*
 * Runnable that fills the Audio320444 activity's trackInfo fields from one AudioItem, using no
 * TrackMetadata, then opens dialog 2, matching Audio320442ShowTrackInfoTask.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320444ShowTrackInfoTask
	implements Runnable
{
	final Audio320444 owner;
	final AudioItem item;
	
	Audio320444ShowTrackInfoTask(Audio320444 activity, AudioItem audioitem)
	{
		super();
		owner = activity;
		item = audioitem;
	}
	
	/**
	 * Shows the item's own title and description, with the other track fields blank.
	 */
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
		// The flag is raised only after every field is written and before showDialog(2).
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
