/*
 * Receives one track lookup result for an Audio320467 activity, together with the AudioItem it was
 * requested for. Only artist, album and year are read from the result, and the item supplies the
 * rest. The dialogs are switched directly, so the callback must arrive on the UI thread.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track-info fields, removes dialog 3 and then shows dialog 2.
 */
final class Audio320467TrackInfoListener implements TrackInfoListener 
{
	final Audio320467 activity;
	final AudioItem item;
	Audio320467TrackInfoListener(final Audio320467 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo)
	{
		this.activity.removeDialog(3);
		// Title and description always come from the audio item, never from the lookup result.
		this.activity.trackInfoTitle = this.item.title;
		// A null result clears artist, album and year so that the previous track's values are not
		// shown.
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Shoutcast is emptied on both branches, so no stream status from an earlier lookup stays.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
