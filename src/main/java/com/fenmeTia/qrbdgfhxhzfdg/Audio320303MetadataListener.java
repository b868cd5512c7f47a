/*
 * Connects track-info callbacks for one item to an Audio320303. A result is forwarded, and an
 * error can only change lastBadHtml, never the screen.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/* compiled from: Audio320303 */
final class Audio320303MetadataListener implements TrackInfoListener {
    final Audio320303 audio;
    final AudioItem item;

    Audio320303MetadataListener(Audio320303 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackResult) {
        // Passes the result on together with the item this listener was created for.
        this.audio.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep the returned html in lastBadHtml. Other errors are ignored.
        if (status == -3 || status == -1) {
            // Example: onError(text, -2) skips this write, so an earlier lastBadHtml survives.
            this.audio.lastBadHtml = html;
        }
    }
}
