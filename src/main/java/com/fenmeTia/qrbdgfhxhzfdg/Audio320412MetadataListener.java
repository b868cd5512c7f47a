/*
 * Carries the owner and the item between the lookup and showTrackInfo, so the reply is shown for
 * the item that was asked about and not for anything chosen later.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Passes the metadata for one item back to its owner.
 */
final class Audio320412MetadataListener implements TrackInfoListener {
    /**
     * Both fields are final and set once, so one instance always reports for the same owner and
     * item.
     */
    final Audio320412 owner;
    final AudioItem item;

    
    Audio320412MetadataListener(Audio320412 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }
    
    
    @Override
    public final void onTrackInfo(TrackMetadata result) {
        owner.showTrackInfo(item, result);
    }

    
    @Override
    public final void onError(String error, int errorType) {
        // only these two error codes are remembered
        switch (errorType) {
        case -3:
        case -1:
            // The message text is kept in lastBadHtml, and other error types are ignored.
            owner.lastBadHtml = error;
            break;
        }            
    }
}
