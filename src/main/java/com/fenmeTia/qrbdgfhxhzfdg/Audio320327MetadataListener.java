/*
 * Hands the outcome of a lookup for one AudioItem back to its Audio320327 owner: any result, null
 * or not, goes to showTrackInfo together with the item, and error text is saved in lastBadHtml for
 * two statuses only.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

// Listen for metadata loads and errors
final class Audio320327MetadataListener implements TrackInfoListener {
    final Audio320327 owner;
    final AudioItem item;

    Audio320327MetadataListener(Audio320327 activity, AudioItem audioItem) {
        this.owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metdataOrNull) {
        // The metadata may be null and is passed on unchanged.
        this.owner.showTrackInfo(item, metdataOrNull);
    }

    @Override
    public final void onError(String error, int status) {
        // Only statuses -1 and -3 keep the error text. Other errors are ignored here.
        if (status == -1 || status == -3) {
            this.owner.lastBadHtml = error;
        }
    }
}
