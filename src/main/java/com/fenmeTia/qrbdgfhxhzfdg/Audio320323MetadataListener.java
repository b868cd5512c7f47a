/*
 * Connects one metadata lookup for Audio320323 back to the activity. The item is fixed at
 * construction, so a result is always paired with the item it was requested for. A failed lookup
 * only leaves its message behind, and only for some codes.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Download callback for one item that passes successful results to showTrackInfo.
 */
final class Audio320323MetadataListener implements TrackInfoListener {
	final com.fenmeTia.qrbdgfhxhzfdg.Audio320323 outer;
	final AudioItem item;
	
	Audio320323MetadataListener(com.fenmeTia.qrbdgfhxhzfdg.Audio320323 host, AudioItem item) {
		this.outer = host;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata mResult) {
		this.outer.showTrackInfo(this.item,mResult);
	}

	@Override
	public final void onError(String errorMessage, int originatingReturnCode) {
     	// Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
     	switch(originatingReturnCode) {
    	case -3:
    	case -1:
    		outer.lastBadHtml = errorMessage;
   			break;
    	}
	}
}
