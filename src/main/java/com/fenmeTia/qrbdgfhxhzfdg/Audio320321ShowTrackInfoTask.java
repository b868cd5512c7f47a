/*
 * Runnable that swaps Audio320321's progress dialog 3 for info dialog 2 and fills the track info
 * fields from one AudioItem alone. Only the item's title and description are shown, and every
 * other field is emptied.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320321ShowTrackInfoTask implements Runnable
{
	final Audio320321 audio;
	final AudioItem item;

	Audio320321ShowTrackInfoTask(Audio320321 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	/**
	 * Shows dialog 2 with only title and description. The other fields are cleared so earlier
	 * details do not show.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
