/*
 * Receives the result of a track-info fetch for one item and turns it into the activity's dialog
 * fields before showing the track-info dialog. Title and description always come from the item,
 * artist, album and year come from the metadata, and the stream section is always blank here.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320340TrackInfoListener implements TrackInfoListener {

		/**
		 * Callback listener for fetching track info
		 */
		private final Audio320340 activity;
		private final AudioItem item;
		Audio320340TrackInfoListener(Audio320340 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackMetadata trackInfo) {
			// Dialog 3 is removed before filling. A null trackInfo leaves empty strings rather than
			// nulls. The fields are set before dialog 2 is shown.
			activity.removeDialog(3);
			
			activity.trackInfoTitle = item.title;
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				// The track info does not exist
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
