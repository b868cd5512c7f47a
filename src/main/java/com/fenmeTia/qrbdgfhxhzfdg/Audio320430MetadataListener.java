/*
 * Hands one item's lookup outcome to Audio320430: a result goes with the captured item to
 * showTrackInfo, and an error can store its HTML in lastBadHtml. Both fields are final, so each
 * lookup gets its own listener.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320430MetadataListener implements TrackInfoListener {

    final Audio320430 owner;
    final AudioItem item;

    Audio320430MetadataListener(final Audio320430 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onError(String htmlData, int errorCode) {
        // Only codes -3 and -1 keep the HTML; other errors are ignored.
        if (errorCode == -3
            || errorCode == -1) {
            owner.lastBadHtml = htmlData;
        }

    }

    @Override
    public void onTrackInfo(TrackMetadata metadata) {
        // Passes both the item captured at creation and the received metadata.
        owner.showTrackInfo(item, metadata);
    }
}
