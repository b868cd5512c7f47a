/*
 * Passes one lookup's result, together with the item it was made for, to
 * Audio320418.showTrackInfo; errors are handled by onError.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320418MetadataListener implements TrackInfoListener {
    Audio320418MetadataListener(Audio320418 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 keep the failing HTML in audio.lastBadHtml. Every other code is
     * ignored.
     */
    @Override
    public final void onError(String badHtml, int resultCode) {
        switch (resultCode) {
        case -3: // fall through
        case -1:
            audio.lastBadHtml = badHtml;
            break;
        default:
            break;
        }
    }

    /**
     * Both fields are set once in the constructor, so each lookup needs its own listener for its
     * own item.
     */
    final Audio320418 audio;

    final AudioItem item;
}
