/*
 * Forwards each metadata result with the bound AudioItem to the owner's showTrackInfo. Error codes
 * -3 and -1 store the text in lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Download callback bound to one AudioItem. Data goes to showTrackInfo together with that item.
 */
final class Audio319032MetadataListener implements TrackInfoListener {
    final Audio319032 owner;
    final AudioItem item;

    Audio319032MetadataListener(Audio319032 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackResult) {
        // The result is passed on without a null check, so showTrackInfo receives whatever the
        // caller delivered, null included.
        this.owner.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. All other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = errorMessage;
        }
    }
}
