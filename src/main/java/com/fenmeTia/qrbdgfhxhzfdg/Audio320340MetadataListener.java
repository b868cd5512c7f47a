/*
 * Forwards a lookup outcome for one AudioItem to its Audio320340 owner: any result, null included,
 * goes to showTrackInfo together with that item, and error text is saved for two statuses.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320340MetadataListener implements TrackInfoListener {

		/**
		 * Results listener for track info
		 */
		private final Audio320340 activity;
    	private final AudioItem item;
    	Audio320340MetadataListener(Audio320340 activity, AudioItem item) {
    		this.activity = activity;
    		this.item = item;
    	}

		@Override
		public final void onTrackInfo(TrackMetadata result) {
			activity.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String message, int status) {
			// Only statuses -3 and -1 keep the message, in lastBadHtml. Every other error status
			// is dropped.
			switch (status) {
			case -3:
			case -1:
				activity.lastBadHtml = message;
				break;
			default:
				break;
			}
		} 
    }
