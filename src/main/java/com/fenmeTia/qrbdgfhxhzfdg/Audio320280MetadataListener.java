/*
 * Ties a metadata lookup for one item to Audio320280. A result, null included, is handed to
 * showTrackInfo with that item. onError writes at most lastBadHtml and shows nothing; codes -1 and
 * -3 store the same text.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320280MetadataListener implements TrackInfoListener {
    final AudioItem item;
    final Audio320280 activity;

    Audio320280MetadataListener(Audio320280 jumpToTrackItem, AudioItem trackItem) {
        activity = jumpToTrackItem;
        item = trackItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorText, int errorCode) {
        // Only codes -1 and -3 record the message; any other code is ignored and leaves
        // lastBadHtml unchanged.
        switch (errorCode) {
            case -1:
                activity.lastBadHtml = errorText;
                break;
            case -3:
                activity.lastBadHtml = errorText;
                break;
        }
    }
}
