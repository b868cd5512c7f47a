/*
 * Connects a track-info request for one item back to Audio320431. A successful result goes to
 * showTrackInfo, and some failures leave their message in the owner's lastBadHtml field, where
 * each matching error overwrites the previous one.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Bound to a single item, which is passed to showTrackInfo together with each result.
 */
final class Audio320431MetadataListener implements TrackInfoListener {
    final Audio320431 owner;
    final AudioItem item;
    
    Audio320431MetadataListener(final Audio320431 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackResult) {
        // trackResult is forwarded as given, with no null check here.
        this.owner.showTrackInfo(this.item, trackResult);
    }
    
    @Override
    public final void onError(String message, final int code) {
        // Only codes -3 and -1 store the message. Any other error code is ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = message;
        }
    }
}
