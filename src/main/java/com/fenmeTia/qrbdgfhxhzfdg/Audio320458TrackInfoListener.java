package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320458TrackInfoListener implements TrackInfoListener
{
	Audio320458TrackInfoListener(final Audio320458 localactivity, final AudioItem localitem) {
		super();
		this.activity = localactivity;
		this.item = localitem;
	}
	final Audio320458 activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackMetadata trackinfo) {
		this.activity.removeDialog(3);
		String s = this.item.title;
		this.activity.trackInfoTitle = s;
		if (trackinfo != null)
		{
			s = trackinfo.artist;
			this.activity.trackInfoArtist = s;
			s = trackinfo.album;
			this.activity.trackInfoAlbum = s;
			s = trackinfo.year;
			this.activity.trackInfoYear = s;
		}
		else
		{
			s = "";
			this.activity.trackInfoArtist = s;
			s = "";
			this.activity.trackInfoAlbum = s;
			s = "";
			this.activity.trackInfoYear = s;
		}
		s = "";
		this.activity.trackInfoShoutcast = s;
		s = this.item.description;
		this.activity.trackInfoDescription = s;
		// Then dialog 2 is shown.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
