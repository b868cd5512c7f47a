/*
 * Routes one item's fetch outcome to Audio320433. Results go to showTrackInfoDialog along with the
 * bound item, and matching error messages are written into lastBadHtml, replacing any earlier one.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Forwards one item's download result to the activity. Only messages with code -3 or -1 are kept
 * as the last message.
 */
final class Audio320433MetadataListener implements TrackInfoListener {
    final Audio320433 outer;
    final AudioItem item;

    Audio320433MetadataListener(Audio320433 owner, AudioItem audioItem) {
        outer = owner;

        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackResult) {
        // trackResult is passed through unchanged, including null.
        outer.showTrackInfoDialog(item, trackResult);
    }

    @Override
    public final void onError(String msg, int code) {
        if (code == -3 || code == -1) {
            outer.lastBadHtml = msg;
        }
    }
}
