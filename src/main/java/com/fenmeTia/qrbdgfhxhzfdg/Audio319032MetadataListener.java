package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Download callback bound to one AudioItem. Data goes to access$3100 together with that item.
 */
final class Audio319032MetadataListener implements TrackInfoListener {
    final /* synthetic */ Audio319032 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio319032MetadataListener(Audio319032 audio319032, AudioItem audioItem) {
        this.this$0 = audio319032;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackResult) {
        this.this$0.showTrackInfo(this.val$item, trackResult);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. All other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = errorMessage;
        }
    }
}
