/*
 * Passes the outcome of a track info request for one AudioItem back to its Audio320473: a result
 * goes with the item to showTrackInfo, and the HTML of an error is kept in lastBadHtml only for
 * ids -3 and -1.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Process the result of a track info request, showing the results.
 */

final class Audio320473MetadataListener implements TrackInfoListener {
		final Audio320473 owner;
		final AudioItem item;
		
		Audio320473MetadataListener(Audio320473 activity, AudioItem item) {
			owner = activity;
			this.item = item;
		}
		
		/**
		 * Process the result.
		 */
		@Override
		public final void onTrackInfo(TrackMetadata result) {
			owner.showTrackInfo(item, result);
		}
		
		/**
		 * Process an error.
		 */
		@Override
		public final void onError(String html, int errorMessageId) {
			// Only error ids -3 and -1 keep the HTML. Every other error is ignored.
			switch (errorMessageId) {
			case -3:
			case -1:
				// store the HTML
				owner.lastBadHtml = html;
				break;
			}
		}
	}
