/*
 * The item is fixed at construction, so one listener instance serves one fetch. onTrackInfoLoaded
 * receives both the item and the result, and a failure only ever writes lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Result callback for one item's track-info fetch. A success is passed on to the activity together
 * with that item.
 */
final class Audio319028MetadataListener implements TrackInfoListener {

    final Audio319028 audio;
    final AudioItem item;

    Audio319028MetadataListener(Audio319028 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata result) {
        // No filtering happens here; a null result reaches the activity as it is.
        audio.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String errorHtml, int respCode) {
        // Only these two codes keep the error HTML. Any other error is dropped without touching
        // the UI.
        if (respCode == -3 || respCode == -1) {
            audio.lastBadHtml = errorHtml;
        }
    }
}
