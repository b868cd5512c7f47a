/*
 * Receives the outcome of a track lookup for one AudioItem and routes it back to the Audio320349
 * it was built with. A success hands the captured item and the metadata to showTrackInfo. A
 * failure can only touch the activity's lastBadHtml field. Both references are fixed at
 * construction.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/** Listener for downloaded track results. */
final class Audio320349MetadataListener implements TrackInfoListener {
	/**
	 * Owner whose showTrackInfo method and lastBadHtml field receive every result.
	 */
	final Audio320349 activity;
	/** Current AudioItem. */
	final AudioItem item;

	/** Constructor. */
	Audio320349MetadataListener(final Audio320349 thisContext,
			final AudioItem currentItem) {
		activity = thisContext;
		item = currentItem;
	}

	/**
	 * Handler for successfully retrieved track results.
	 * 
	 * @param results
	 *            Results to display.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata results) {
		// Uses the item captured at construction, so results go to the item current when the
		// request was made.
		activity.showTrackInfo(item, results);
	}

	/** Keeps the buffer contents for error states -3 and -1. */
	@Override
	public final void onError(final String bufferContents,
			final int errorState) {
		// Any other state leaves lastBadHtml as it was; a later -3 or -1 overwrites it.
		switch (errorState) {
		case -3:
		case -1:
			activity.lastBadHtml = bufferContents;
			break;
		default:
			break;
		}
	}
}
