/*
 * Forwards track-info callbacks for one item to its Audio320308 owner. Results go with the item to
 * showTrackInfo, and errors can at most set lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320308MetadataListener implements TrackInfoListener {
    final Audio320308 owner;
    final AudioItem item;

    Audio320308MetadataListener(Audio320308 radioLauncher, AudioItem audioItem) {
        this.owner = radioLauncher;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackResult) {
        this.owner.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                // Only error codes -3 and -1 record html as lastBadHtml. Every other error code is
                // ignored.
                this.owner.lastBadHtml = html;
            // Any other code lands here and changes nothing; cases -3 and -1 also fall through to
            // this empty branch.
            default:
        }
    }
}
