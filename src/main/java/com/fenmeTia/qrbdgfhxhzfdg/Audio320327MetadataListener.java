package com.fenmeTia.qrbdgfhxhzfdg;

// Listen for metadata loads and errors
final class Audio320327MetadataListener implements TrackInfoListener {
    final /* synthetic */ Audio320327 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio320327MetadataListener(Audio320327 audio320327, AudioItem audioItem) {
        this.this$0 = audio320327;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metdataOrNull) {
        // The metadata may be null and is passed on unchanged.
        this.this$0.showTrackInfo(val$item, metdataOrNull);
    }

    @Override
    public final void onError(String error, int status) {
        // Only statuses -1 and -3 keep the error text. Other errors are ignored here.
        if (status == -1 || status == -3) {
            this.this$0.lastBadHtml = error;
        }
    }
}
