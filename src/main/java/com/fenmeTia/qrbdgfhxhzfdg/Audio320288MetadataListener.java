package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Bound to one AudioItem; a result shows track info for that item.
 */
final class Audio320288MetadataListener implements TrackInfoListener {    
        @Override
        public final void onTrackInfo(TrackMetadata tr) {
            this$0.showTrackInfo(val$a, tr);
        }

		@Override
		public final void onError(String html, int responseCode) {
	        // Only codes -3 and -1 keep the HTML in lastBadHtml. Any other code is ignored.
	        switch (responseCode) {
	        case -3:
	        case -1:
	        	this$0.lastBadHtml = html;
	        	break;
	        default:
	        	break;
	        }
		}
        
        final Audio320288 this$0;
        final AudioItem val$a;

        Audio320288MetadataListener(Audio320288 audio320288, AudioItem audioitem) {
            this$0 = audio320288;
            val$a = audioitem;
        }
    }
