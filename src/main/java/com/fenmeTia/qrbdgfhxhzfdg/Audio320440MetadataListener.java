/*
 * Receives the outcome of a metadata fetch for one item. Success passes the item and the result to
 * the owner's showTrackInfo, while failure codes -3 and -1 store the returned content in the
 * owner's lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/* package */final class Audio320440MetadataListener implements TrackInfoListener {
    final Audio320440 audio;
    final AudioItem item;

    Audio320440MetadataListener(Audio320440 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.fenmeTia.qrbdgfhxhzfdg.TrackInfoListener
    public final void onError(String content, int errorCode) {
        // Only failure codes -3 and -1 store the returned content in lastBadHtml. Other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = content;
        }
    }

    @Override // com.fenmeTia.qrbdgfhxhzfdg.TrackInfoListener
    public final void onTrackInfo(TrackMetadata result) {
        audio.showTrackInfo(this.item, result);
    }
}
