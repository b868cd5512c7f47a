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
		audio320313.removeDialog(3);
		audio320313.trackInfoTitle = item.title;
		audio320313.trackInfoArtist = "";
		audio320313.trackInfoAlbum = "";
		audio320313.trackInfoYear = "";
		audio320313.trackInfoShoutcast = "";
		audio320313.trackInfoDescription = item.description;
		audio320313.showingTrackInfo = true;
		audio320313.showDialog(2);
	}

	final Audio320313 audio320313;
	final AudioItem item;

	Audio320313ShowTrackInfoTask(Audio320313 audio320313, AudioItem audioItem)
	{
		super();
		this.audio320313 = audio320313;
		item = audioItem;
	}
}
