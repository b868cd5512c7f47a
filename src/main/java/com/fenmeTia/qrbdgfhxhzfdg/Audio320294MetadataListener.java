package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Passes a track info lookup result for the captured item back to the Audio320294 instance.
 */
final class Audio320294MetadataListener implements TrackInfoListener {
    private final Audio320294 audio320294;
    private final AudioItem val$item320;

    Audio320294MetadataListener(Audio320294 audio320294, AudioItem audioItem) {
        this.audio320294 = audio320294;
        this.val$item320 = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackResult) {
        this.audio320294.showTrackInfo(this.val$item320, trackResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; every other error code is
        // ignored.
        switch (i) {
            case -3:
            case -1:
                this.audio320294.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
