/*
 * Connects a metadata lookup to Audio320274 for one item. Every result, including null, goes to
 * showTrackInfo unchanged; onError touches only lastBadHtml, so an error opens or closes no dialog
 * here.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Download listener tied to one item. A successful result is shown for that item.
 */
final class Audio320274MetadataListener implements TrackInfoListener {
    final  Audio320274 audio;
    final AudioItem item;

    Audio320274MetadataListener(Audio320274 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // The item passed is the one captured at construction, not whichever item is current when
        // the result arrives.
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. Other errors are ignored.
        switch (statusCode) {
            case -3:
            case -1: {
                audio.lastBadHtml = html;
                break;
            }
        }
    }
};
