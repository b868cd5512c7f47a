/*
 * Listener bound to one Audio319017 item: results go to showTrackInfo together with the item, and
 * error codes -3 and -1 leave their text in lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Passes loaded tracks to the owner and keeps the error text only for selected status codes.
 */
final class Audio319017MetadataListener implements TrackInfoListener {
    final Audio319017 owner;
    final AudioItem item;
    Audio319017MetadataListener(Audio319017 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata result) {
        // A null result is forwarded unchanged.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorText, int statusCode) {
        // Only codes -3 and -1 store errorText; all other errors are ignored here.
        if ((statusCode == -3) || (statusCode == -1)) {
            // A later matching error overwrites earlier text.
            owner.lastBadHtml = errorText;
        }
    }

}
