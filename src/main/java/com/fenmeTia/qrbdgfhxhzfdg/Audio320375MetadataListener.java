/*
 * Forwards track-info callbacks for one AudioItem to an Audio320375: metadata goes to
 * showTrackInfo together with the stored item, and some error statuses leave their details in the
 * owner's lastBadHtml field.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Passes download results for a single item to the outer activity.
 */
final class Audio320375MetadataListener implements TrackInfoListener
{
    final Audio320375 outer;
    final AudioItem audioItem;

    Audio320375MetadataListener(final Audio320375 audio, final AudioItem item) {
        this.outer = audio;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata metadata) {
        // The item captured at construction is passed along, so each listener reports for the item
        // it was made for.
        this.outer.showTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onError(final String details, final int status) {
        // Only statuses -3 and -1 keep details in lastBadHtml. Every other status is ignored.
        switch (status) {
            case -3:
            case -1: {
                this.outer.lastBadHtml = details;
            }
        }
    }
}
