/*
 * A Runnable that fills the Audio320473 track info fields from the AudioItem alone, with title and
 * description from the item and every other field blank. It then swaps dialog 3 for dialog 2 once
 * the fields are set.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320473ShowTrackInfoTask implements Runnable {
		final Audio320473 owner;
		final AudioItem item;
		
		Audio320473ShowTrackInfoTask(Audio320473 activity, AudioItem item) {
			owner = activity;
			this.item = item;
		}
		
		/**
		 * Update the track info screen.
		 */
		@Override
		public final void run() {
			// Dialog 3 is dismissed first.
			owner.removeDialog(3);
			
			// set track info
			owner.trackInfoTitle = item.title;
			// Artist, album and year are always empty on this path.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.showingTrackInfo = true;

			// show track info
			owner.showDialog(2);
		}
	}
