/*
 * Runnable holding an Audio320451 and an AudioItem. Running it closes dialog id 3, fills the
 * owner's trackInfo fields from the item and opens dialog id 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320451ShowTrackInfoTask
	implements Runnable
{
	final Audio320451			audio;
	final AudioItem			item;



	Audio320451ShowTrackInfoTask(Audio320451 owner, AudioItem audioItem)
	{
		audio = owner;
		item = audioItem;
	}



	/**
	 * Shows the same track info dialog as Audio320451TrackInfoListener, using only the item title
	 * and description and emptying the other fields.
	 */
	@Override
	public void run()
	{
		audio.removeDialog(3);

		audio.trackInfoTitle = item.title;

		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		// Raised before showDialog(2), so the flag is already true when the dialog is requested.
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
