/*
 * Bridges TrackInfoListener callbacks to Audio320453 for the one AudioItem given at construction.
 * A result goes to onTrackInfoLoaded paired with that item. An error may leave its text in the
 * activity's lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Sends track results on to the activity for the given item.
 */
final class Audio320453MetadataListener implements TrackInfoListener {
    final Audio320453 activity;
    final AudioItem item;

    Audio320453MetadataListener(Audio320453 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackResult) {
        this.activity.onTrackInfoLoaded(this.item, trackResult);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned string in lastBadHtml. Other errors are
        // dropped.
        if (error == -3 || error == -1) {
            // A later error with either code overwrites the previously stored text.
            this.activity.lastBadHtml = html;
        }
    }
}
