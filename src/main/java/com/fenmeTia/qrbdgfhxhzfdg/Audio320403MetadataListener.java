/*
 * Holds an Audio320403 and one AudioItem. onTrackInfo hands the result unchanged to
 * owner.showTrackInfo. onError may store its text in owner.lastBadHtml and has no other effect.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Callback that forwards a download result for one item to its owner.
 */
final class Audio320403MetadataListener implements TrackInfoListener {
    final AudioItem item;
    final Audio320403 owner;

    @Override
    public final void onTrackInfo(TrackMetadata result) {
        // The result is passed on even when it is null, and the owner decides how to show it.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String shortInfo, int error) {
        // Only error codes -3 and -1 record shortInfo. All other codes are ignored.
        if (error != -3 && error != -1) {
            return;
        }
        owner.lastBadHtml = shortInfo;
    }

    Audio320403MetadataListener(Audio320403 activity, AudioItem audioItem) {
        item = audioItem;
        owner = activity;
    }
}
