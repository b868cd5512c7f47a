/*
 * Shows a track info result for one AudioItem on Audio320473. Dialog 3 goes first. The title and
 * description always come from the item, while artist, album and year come from the result.
 * Shoutcast is always blank. Dialog 2 is shown last, after showingTrackInfo is set.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320473TrackInfoListener implements TrackInfoListener {
		final Audio320473 owner;
		final AudioItem item;
		
		Audio320473TrackInfoListener(Audio320473 activity, AudioItem item) {
			owner = activity;
			this.item = item;
		}
		
		/**
		 * Update the stored track info and show it.
		 */
		@Override
		public final void onTrackInfo(TrackMetadata trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album
			// and year empty instead of null.
			owner.removeDialog(3);
			
			// set track info
			owner.trackInfoTitle = item.title;
			if (trackInfo != null) {
				// A non-null result's strings are copied as they are, so an artist, album or year
				// that is null in the result stays null here.
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			}
			else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.showingTrackInfo = true;
			
			// show track info
			owner.showDialog(2);
		}
	}
