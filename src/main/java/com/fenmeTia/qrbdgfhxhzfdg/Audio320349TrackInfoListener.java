/*
 * Success callback for an Audio320349 track lookup. It removes dialog 3 and writes the item's
 * title and description plus the metadata's artist, album and year into the activity's trackInfo
 * fields. It then sets showingTrackInfo and shows dialog 2, so every field is set before that
 * call.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/** Shows the track info dialog once track info has been retrieved. */
final class Audio320349TrackInfoListener implements TrackInfoListener {
	final Audio320349 activity;
	/** Current AudioItem. */
	final AudioItem item;

	/** Constructor. */
	Audio320349TrackInfoListener(final Audio320349 thisContext,
			final AudioItem currentItem) {
		activity = thisContext;
		item = currentItem;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
		// Same steps as Audio320349ShowTrackInfoTask, but artist, album and year come from trackInfo; keep the
		// two in step.
		activity.removeDialog(3);
		activity.trackInfoTitle  = item.title;
		// A null trackInfo still opens the dialog, with blank fields rather than nulls.
		if (trackInfo != null) {
			// Fields are assigned as they are; only a null trackInfo itself is replaced by blanks.
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum =  trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum =  "";
			activity.trackInfoYear = "";			
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
