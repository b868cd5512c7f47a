/*
 * Forwards the outcome of one track lookup to the Audio320462 activity that started it. A result
 * goes to showTrackInfo together with the AudioItem held here, so the activity knows which entry
 * it belongs to. An error may leave its message in the activity's lastBadHtml field.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320462MetadataListener implements TrackInfoListener {
    final Audio320462 activity;
    final AudioItem audioItem;

    Audio320462MetadataListener(Audio320462 owner, AudioItem audioItem) {
        this.activity = owner;
        this.audioItem = audioItem;
    }

    /**
     * Passes the lookup result to the activity together with the item it was requested for.
     */
    @Override
    public final void onTrackInfo(TrackMetadata details) {
        this.activity.showTrackInfo(this.audioItem, details);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; other status codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = message;
        }
    }
}
