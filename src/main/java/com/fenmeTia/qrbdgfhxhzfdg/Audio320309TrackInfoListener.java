/*
 * Callback that turns a track info lookup for one AudioItem into the activity's mTrackInfo fields
 * and then swaps dialog 3 for dialog 2. The item is fixed at construction and always supplies the
 * title and description, while the result supplies only artist, album and year. Every field is
 * written on each call, so nothing from an earlier track survives into the dialog.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the activity's track fields from a lookup result, removes dialog 3 and shows dialog 2.
 */
final class Audio320309TrackInfoListener implements TrackInfoListener {

	Audio320309TrackInfoListener(Audio320309 context, AudioItem item) {
		this.activity = context;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		activity.removeDialog(3);

		// cache new track information
		activity.mTrackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.mTrackInfoArtist = trackInfo.artist;
			activity.mTrackInfoAlbum = trackInfo.album;
			activity.mTrackInfoYear = trackInfo.year;
		} else {
			// A null result still shows the dialog, with empty artist, album and year instead of
			// leftover values.
			activity.mTrackInfoArtist = "";
			activity.mTrackInfoAlbum = "";
			activity.mTrackInfoYear = "";
		}
		// Shoutcast data is not used.
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;

		activity.mShowingTrackInfo = true;
		
		activity.showDialog(2);
	}

	private final Audio320309 activity;
	private final AudioItem item;
	
}
