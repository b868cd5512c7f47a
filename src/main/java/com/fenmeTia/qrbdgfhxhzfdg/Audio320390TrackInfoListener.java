/*
 * Copies a lookup result for one stored AudioItem into the Audio320390 track-info fields and opens
 * dialog 2. The item always provides title and description, and the result provides artist, album
 * and year. The stream field is emptied on every call, so this path never shows stream text in the
 * dialog.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320390TrackInfoListener implements TrackInfoListener {
	final AudioItem audioItem;
	final Audio320390 owner;
	
	Audio320390TrackInfoListener(Audio320390 activity, AudioItem item)
	{
		super();
		owner = activity;
		audioItem = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackinfo)
	{
		// Dialog 3 is removed and every track-info field is set before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTitle = audioItem.title;
		// With no track info, artist, album and year are cleared to empty strings instead of
		// keeping earlier values.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
