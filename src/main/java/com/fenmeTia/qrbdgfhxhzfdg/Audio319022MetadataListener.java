/*
 * Passed to a metadata lookup for one item of the owning Audio319022. A result goes to
 * showTrackInfoDialog together with the item given at construction. onError only records the URL,
 * in lastFailedUrl, and does nothing more.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Ties one AudioItem to a download, so the result is shown for that item.
 */
final class Audio319022MetadataListener implements TrackInfoListener {
    final Audio319022 owner;
    final AudioItem audioItem;
    
    Audio319022MetadataListener(final Audio319022 _owner, AudioItem _audioItem) {
        owner = _owner;
        audioItem = _audioItem;
    }
    
    @Override
    public void onTrackInfo(TrackMetadata result) {
        owner.showTrackInfoDialog(audioItem, result);
    }
    
    @Override
    public void onError(String url, int status) {
        // Only these two failure codes remember the URL
        switch (status) {
        case -3:
        case -1:
            // Replaces any earlier failed URL. Other statuses leave it unchanged.
            owner.lastFailedUrl = url;
            break;
        }
    }
}
