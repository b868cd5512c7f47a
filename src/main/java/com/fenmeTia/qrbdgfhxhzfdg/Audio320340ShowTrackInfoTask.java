/*
 * Sets the Audio320340 owner's track info fields for a track with no lookup result and shows
 * dialog 2; title and description come from the item and the remaining fields are emptied.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320340ShowTrackInfoTask implements Runnable {

		/**
		 * Updater for tracks with no known track info:
		 * only provides a title and any description.
		 */
		private final Audio320340 activity;
		private final AudioItem item;
		Audio320340ShowTrackInfoTask(Audio320340 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Dialog 3 is removed before the fields are filled. The artist, album, year and
			// shoutcast fields are always empty here.
			activity.removeDialog(3);
			
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			// The flag is set only after every field is filled, and before showDialog(2).
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
