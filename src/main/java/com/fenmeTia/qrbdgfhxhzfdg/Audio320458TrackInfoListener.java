/*
 * Shows a track lookup result for one item in Audio320458's dialog 2. Dialog 3 is removed first.
 * The title and description come from the item, artist, album and year come from the result or are
 * blanked when it is null, and the shoutcast field is always cleared, so no value from an earlier
 * track survives.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320458TrackInfoListener implements TrackInfoListener
{
	Audio320458TrackInfoListener(final Audio320458 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	final Audio320458 activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackMetadata trackinfo) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTitle = this.item.title;
		if (trackinfo != null)
		{
			this.activity.trackInfoArtist = trackinfo.artist;
			this.activity.trackInfoAlbum = trackinfo.album;
			this.activity.trackInfoYear = trackinfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Then dialog 2 is shown.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
