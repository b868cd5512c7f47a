/*
 * Stream metadata callback bound to one Audio320312 and one AudioItem. A result, null included,
 * goes unchanged to showTrackInfo together with that item, and an error only stores the reported
 * text in lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320312MetadataListener implements TrackInfoListener {
    final Audio320312 owner;
    final AudioItem item;

    Audio320312MetadataListener(Audio320312 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackResult) {
        this.owner.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
