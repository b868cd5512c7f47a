package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320430MetadataListener implements TrackInfoListener {

    final Audio320430 this$0;
    final AudioItem val$item;

    Audio320430MetadataListener(final Audio320430 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public void onError(String htmlData, int errorCode) {
        // Only codes -3 and -1 keep the HTML; other errors are ignored.
        if (errorCode == -3
            || errorCode == -1) {
            this$0.lastBadHtml = htmlData;
        }

    }

    @Override
    public void onTrackInfo(TrackMetadata metadata) {
        // Passes both the item captured at creation and the received metadata.
        this$0.showTrackInfo(val$item, metadata);
    }
}
