package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Hands track results for the captured item to the outer activity.
 */
final class Audio320422MetadataListener implements TrackInfoListener {
    final Audio320422 this$0;
    final AudioItem val$item;

    Audio320422MetadataListener(Audio320422 audio320422, AudioItem audioItem) {
        this.this$0 = audio320422;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackResult) {
        this.this$0.showTrackInfo(this.val$item, trackResult);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only result codes -3 and -1 keep the html in lastBadHtml. All other codes are ignored.
        switch (resultCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
        }
    }
}
