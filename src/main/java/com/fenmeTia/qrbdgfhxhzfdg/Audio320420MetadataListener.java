/*
 * Bound at construction to one Audio320420 and one AudioItem, so each lookup needs a new instance
 * and every callback refers to the item that lookup began for.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Hands a lookup result to the activity together with the item the lookup was made for.
 */
final class Audio320420MetadataListener implements TrackInfoListener {

    Audio320420MetadataListener(Audio320420 activity, AudioItem item) {
        super();
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackResult) {
        // trackResult is passed on unchanged, even when it is null.
        owner.showTrackInfo(audioItem, trackResult);
    }

    @Override
    public final void onError(String badHtml, int resultCode) {
        // Only codes -3 and -1 keep the raw text in lastBadHtml. Other errors are ignored.
        if (resultCode == -3 || resultCode == -1) {
            owner.lastBadHtml = badHtml;
        }
    }

    final Audio320420 owner;
    final AudioItem audioItem;
}
