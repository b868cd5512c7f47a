/*
 * Passes a track metadata download back to its Audio320376 owner. Any result, null included, goes
 * to owner.showTrackInfo with the item fixed at construction. An error only stores the HTML for
 * two statuses and touches no dialog. The listener holds nothing but these two references.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Handles the result of a track metadata download.
 */
final class Audio320376MetadataListener implements TrackInfoListener {

    /** Reference to the Audio320376 instance that instantiated this class instance. */
    final Audio320376 owner;

    /** AudioItem to which the returned metadata must be applied. */
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param _owner reference to owning Audio320376 instance
     * @param _item the item to which the metadata are to be applied
     */
    Audio320376MetadataListener(final Audio320376 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    /**
     * Passes the metadata straight on to the owner along with the item it belongs to.
     */
    @Override
    public void onTrackInfo(final TrackMetadata metadata) {
        // Upon completion, process result
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(final String html, final int status) {
        // Only status -3 and -1 keep the HTML on the owner. Any other status is ignored, and
        // lastBadHtml keeps its previous value.
        if (status == -3 || status == -1) {
            // The field is overwritten each time, so only the latest such error is kept.
            owner.lastBadHtml = html;
        }
    }

}
