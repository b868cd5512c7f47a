package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320312MetadataListener implements TrackInfoListener {
    final Audio320312 this$0;
    final AudioItem val$audioItem;

    Audio320312MetadataListener(Audio320312 audio320312, AudioItem audioItem) {
        this.this$0 = audio320312;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackResult) {
        this.this$0.showTrackInfo(this.val$audioItem, trackResult);
    }

    @Override
    public final void onError(String str, int code) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
