/*
 * Routes lookup results for one AudioItem to its Audio320351: metadata goes to showTrackInfo with
 * the item captured at construction, and on failure the returned html may replace the owner's
 * lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320351MetadataListener implements TrackInfoListener {
    final Audio320351 outer;
    final AudioItem item;

    Audio320351MetadataListener(Audio320351 owner, AudioItem audioItem) {
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        outer.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the string in lastBadHtml. All other codes are ignored.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = html;
        }
    }
}
