/*
 * Adapts a track-info lookup to an Audio320369 owner. A result goes to owner.showTrackInfo
 * together with the item fixed at construction, so it stays tied to the item it was requested for.
 * An error can only change owner.lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Passes results for the item it was created with to the owner.
 */
final class Audio320369MetadataListener implements TrackInfoListener {

  Audio320369MetadataListener(Audio320369 activity, AudioItem audioItem) {
    owner = activity;
    item = audioItem;
  }
  
	/** {@inheritDoc} */
	@Override
	public final void onTrackInfo(TrackMetadata result) {
    	owner.showTrackInfo(item, result);
	}

	/** {@inheritDoc} */
	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 store the html; others leave lastBadHtml unchanged.
		if (status == -3 || status == -1) {
      		owner.lastBadHtml = html;
		}
	}

	final Audio320369 owner;
	final AudioItem item;
}
