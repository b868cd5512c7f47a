/*
 * A Runnable that removes dialog 3 and sets the Audio320480 track info fields from the AudioItem,
 * leaving artist, album, year and shoutcast blank. It then marks track info as showing and shows
 * dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the item's title and description with all other fields blank.
 */
final class Audio320480ShowTrackInfoTask implements Runnable
{
	final Audio320480 owner;
	final AudioItem item;
	
	Audio320480ShowTrackInfoTask(Audio320480 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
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
