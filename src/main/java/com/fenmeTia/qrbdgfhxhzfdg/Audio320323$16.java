package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Download callback for one item that passes successful results to showTrackInfo.
 */
final class Audio320323$16 implements Downloader.ResultListener {
	final com.fenmeTia.qrbdgfhxhzfdg.Audio320323 outer;
	final AudioItem item;
	
	Audio320323$16(com.fenmeTia.qrbdgfhxhzfdg.Audio320323 host, AudioItem item) {
		this.outer = host;
		this.item = item;
	}
	
	@Override
	public final void onItemResult(TrackResult mResult) {
		this.outer.showTrackInfo(this.item,mResult);
	}

	@Override
	public final void onItemError(String errorMessage, int originatingReturnCode) {
     	// Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
     	switch(originatingReturnCode) {
    	case -3:
    	case -1:
    		outer.lastBadHtml = errorMessage;
   			break;
    	}
	}
}
