/*
 * Runnable that fills the Audio320436 track-info fields from one AudioItem without any fetched
 * metadata, then swaps dialog 3 for dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * This handles the case with no track info. Artist, album, year and shoutcast are blanked, and
 * title and description come from item.
 */
final class Audio320436ShowTrackInfoTask implements Runnable
{

	Audio320436ShowTrackInfoTask( Audio320436 activity, AudioItem audioitem )
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog( 3 );
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The flag and all fields are written before showDialog(2) is called, so they already hold
		// this item's values when the dialog is requested.
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}

	final Audio320436 owner;
	final AudioItem item;
}
