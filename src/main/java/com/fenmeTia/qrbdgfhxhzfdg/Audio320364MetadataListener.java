/*
 * TrackInfoListener that pairs one owner with one AudioItem. Results go to owner.showTrackInfo
 * with that item, and errors may record the returned page text in owner.lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320364MetadataListener implements com.fenmeTia.qrbdgfhxhzfdg.TrackInfoListener {
    final Audio320364 owner;
    final AudioItem item;

    /**
     * Both references are final and set once, so every callback on this listener acts on the same
     * owner and item.
     */
    Audio320364MetadataListener(final Audio320364 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackResult) {
        // Passes on the item captured when this listener was made.
        this.owner.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int downloaderStatus) {
        // Only statuses -3 and -1 record the page; other statuses leave lastBadHtml unchanged.
        if (-3 != downloaderStatus && -1 != downloaderStatus) {
            return;
        }
        this.owner.lastBadHtml = lastBadHtml;
    }
}
