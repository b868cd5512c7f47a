/*
 * Routes track-info callbacks for one item to its Audio320305 owner, held in outer. Results go
 * with the item to showTrackInfo, and errors can at most update lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320305MetadataListener implements TrackInfoListener
{
    final Audio320305 outer;
    final AudioItem item;
    
    Audio320305MetadataListener(final Audio320305 owner, final AudioItem item) {
        this.outer = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackResult) {
        // The result is passed to the outer activity together with the item it was requested for.
        this.outer.showTrackInfo(this.item, trackResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 record the HTML; every other code is ignored.
        if (n != -3 && n != -1) {
            return;
        }
        this.outer.lastBadHtml = lastBadHtml;
    }
}
