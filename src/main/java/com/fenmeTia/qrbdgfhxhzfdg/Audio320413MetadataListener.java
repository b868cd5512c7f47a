/*
 * Forwards the outcome of a lookup to an Audio320413 owner: onTrackInfo hands the result and the
 * captured item to showTrackInfo, and onError may record the error text in the owner's
 * lastErrorHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Delivers metadata for the track captured at construction, even if the activity has moved on
 * since.
 */
final class Audio320413MetadataListener implements TrackInfoListener {
    final Audio320413 owner;
    final AudioItem item;
    
    Audio320413MetadataListener(final Audio320413 activity, final AudioItem currentTrackAudioItem) {
        this.owner = activity;
        this.item = currentTrackAudioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // The metadata is not checked, so a null result is forwarded as it is.
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only error codes -3 and -1 keep the error text; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastErrorHtml = error; 
        }
    }

}
