package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Bound to a single item, which is passed to showTrackInfo together with each result.
 */
final class Audio320431MetadataListener implements TrackInfoListener {
    final Audio320431 this$0;
    final AudioItem val$item;
    
    Audio320431MetadataListener(final Audio320431 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackResult) {
        this.this$0.showTrackInfo(this.val$item, trackResult);
    }
    
    @Override
    public final void onError(String message, final int code) {
        // Only codes -3 and -1 store the message. Any other error code is ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = message;
        }
    }
}
