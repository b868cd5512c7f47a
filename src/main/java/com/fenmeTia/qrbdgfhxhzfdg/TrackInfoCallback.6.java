package com.fenmeTia.qrbdgfhxhzfdg;

final class TrackInfoCallback implements TrackInfoListener {

		/**
		 * Callback listener for fetching track info
		 */
		private final Audio320340 activity;
		private final AudioItem item;
		TrackInfoCallback(Audio320340 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed and the fields are reset before filling. A null trackInfo leaves
			// empty strings rather than nulls. The fields are set before prepareTrackInfoDialog
			// and before dialog 2 is shown.
			activity.removeDialog(3);
			activity.resetTrackInfo();
			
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
			activity.refreshTrackInfo();
			activity.showingTrackInfo = true;
			activity.prepareTrackInfoDialog();
			activity.showDialog(2);
		}
	}
