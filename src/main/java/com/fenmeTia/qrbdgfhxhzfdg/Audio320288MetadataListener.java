/*
 * Callback for one track-info load on Audio320288. A success passes the metadata, unchanged and
 * with the item fixed at construction, to the owner's showTrackInfo. An error can only store its
 * HTML text on the owner. The listener keeps no state of its own beyond these two references.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Bound to one AudioItem; a result shows track info for that item.
 */
final class Audio320288MetadataListener implements TrackInfoListener {    
        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            owner.showTrackInfo(item, metadata);
        }

		@Override
		public final void onError(String html, int responseCode) {
	        // Only codes -3 and -1 keep the HTML in lastBadHtml. Any other code is ignored.
	        switch (responseCode) {
	        case -3:
	        case -1:
	        	owner.lastBadHtml = html;
	        	break;
	        default:
	        	break;
	        }
		}
        
        final Audio320288 owner;
        final AudioItem item;

        Audio320288MetadataListener(Audio320288 activity, AudioItem audioitem) {
            owner = activity;
            item = audioitem;
        }
    }
