package com.fenmeTia.qrbdgfhxhzfdg;

final class TrackInfoLoadedListener implements TrackInfoListener
{

	final Audio320466	owner;
	final AudioItem		item;

	TrackInfoLoadedListener(Audio320466 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		owner.removeDialog(3);
		Audio320466.access$5100(owner);

		owner.trackInfoTitle = item.title;

		if (result != null)
		{
			owner.trackInfoArtist      = result.artist;
			owner.trackInfoAlbum       = result.album;
			owner.trackInfoYear        = result.year;
		}
		else
		{
			owner.trackInfoArtist      = "";
			owner.trackInfoAlbum       = "";
			owner.trackInfoYear        = "";
		}

		owner.trackInfoShoutcast =   "";
		owner.trackInfoDescription = item.description;

		Audio320466.access$4900(owner);

		// The flag is set before dialog 2 is shown.
		owner.showingTrackInfo = true;
		
		Audio320466.access$5300(owner);

		owner.showDialog(2);
	}
}
