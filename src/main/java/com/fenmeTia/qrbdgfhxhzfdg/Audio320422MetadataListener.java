/*
 * Holds final references to one Audio320422 and one item, so a new listener is made for each
 * lookup; neither callback returns anything or throws.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Hands track results for the captured item to the outer activity.
 */
final class Audio320422MetadataListener implements TrackInfoListener {
    final Audio320422 owner;
    final AudioItem item;

    Audio320422MetadataListener(Audio320422 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackResult) {
        this.owner.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only result codes -3 and -1 keep the html in lastBadHtml. All other codes are ignored.
        switch (resultCode) {
            // Case -3 has no break and shares the -1 branch.
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
        }
    }
}
