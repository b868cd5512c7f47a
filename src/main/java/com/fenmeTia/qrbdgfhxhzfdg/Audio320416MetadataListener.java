/*
 * Ties one item to one lookup: onTrackInfo passes the result and that item to the Audio320416
 * owner's showTrackInfo, while onError only ever writes the owner's lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Receives the outcome of a metadata download for one item.
 */
final class Audio320416MetadataListener implements TrackInfoListener {
    final Audio320416 owner;
    final AudioItem item;
    
    Audio320416MetadataListener(final Audio320416 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 keep the returned HTML; other codes are ignored.
        if (code == -3 || code == -1) {
            // A later matching error replaces any text stored before it.
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackMetadata) {
        this.owner.showTrackInfo(this.item, trackMetadata);
    }
}
