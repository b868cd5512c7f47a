package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320308MetadataListener implements TrackInfoListener {
    final Audio320308 this$0;
    final AudioItem val$item;

    Audio320308MetadataListener(Audio320308 radioLauncher, AudioItem audioItem) {
        this.this$0 = radioLauncher;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackResult) {
        this.this$0.showTrackInfo(this.val$item, trackResult);
    }

    @Override
    public final void onError(String str, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                // Only error codes -3 and -1 record str as lastBadHtml. Every other error code is
                // ignored.
                this.this$0.lastBadHtml = str;
            default:
        }
    }
}
