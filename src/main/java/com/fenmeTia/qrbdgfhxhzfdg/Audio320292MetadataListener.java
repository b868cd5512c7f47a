/*
 * Forwards the outcome of a track info lookup for one AudioItem to its Audio320292 owner. A result
 * goes to showTrackInfo together with the item captured at construction. An error only records the
 * returned HTML in the owner's lastBadHtml, and only for codes -3 and -1.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320292MetadataListener implements  TrackInfoListener {
	
	final Audio320292 owner;
	
	/** Package-private constructor */
	Audio320292MetadataListener(Audio320292 parent, final AudioItem audioItem) {
		owner = parent;
		item = audioItem;
	}
	
	final AudioItem item;
	
    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
    	owner.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(String html, int responseCode) {
    	// Only codes -3 and -1 keep the HTML. All other codes are ignored.
    	switch (responseCode) {
       		case -3:
   			case -1:
   				owner.lastBadHtml = html;
   				break;
    	}
    }
    
}
