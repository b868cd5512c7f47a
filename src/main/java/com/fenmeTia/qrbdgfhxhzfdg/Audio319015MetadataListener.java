/*
 * Forwards one item's track info callbacks to an Audio319015 instance: a result goes to
 * onTrackInfoLoaded together with the item, and error codes -3 and -1 set lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Listener for one item's stream info. A success shows the track info and some errors record the
 * returned text.
 */
final class Audio319015MetadataListener implements TrackInfoListener {
    final Audio319015 activity;
    final AudioItem item;

    Audio319015MetadataListener(Audio319015 activity, AudioItem audioitem) {
        this.activity=activity;
        this.item=audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // The result is passed on unchecked, so a null info reaches onTrackInfoLoaded as null.
        activity.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the text. Every other code is ignored.
        switch (code) {
        case -3:
        case -1:
            activity.lastBadHtml=html;
            break;
        default:
            break;
        }
    }
}
