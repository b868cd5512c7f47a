/*
 * Relays one AudioItem's lookup outcome to its Audio320335 owner: results go to showTrackInfo with
 * the item, and error text is recorded in lastBadHtml for two codes only.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320335MetadataListener implements TrackInfoListener {

    Audio320335MetadataListener(Audio320335 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackResult) {
        owner.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 record the message in lastBadHtml. Every other code is ignored.
        switch (code) {
            // default returns before the assignment below; the -3 and -1 cases break out of the
            // switch to reach it.
            default:
                return;

            case -3:
                break;

            case -1:
                break;
        }
        owner.lastBadHtml = html;
    }

    final Audio320335 owner;
    final AudioItem item;
}
