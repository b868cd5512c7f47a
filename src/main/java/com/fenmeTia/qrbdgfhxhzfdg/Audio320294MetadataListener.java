/*
 * Owner and item are fixed at construction, and both lookup outcomes are routed to that one
 * Audio320294 screen. A result is passed with the item to the owner's showTrackInfo. An error only
 * overwrites the owner's lastBadHtml, and only for the two listed codes.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Passes a track info lookup result for the captured item back to the Audio320294 instance.
 */
final class Audio320294MetadataListener implements TrackInfoListener {
    private final Audio320294 owner;
    private final AudioItem item;

    Audio320294MetadataListener(Audio320294 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackResult) {
        this.owner.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; every other error code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = message;
                return;
            default:
                return;
        }
    }
}
