/*
 * Passes the metadata lookup result for one fixed item to the owning Audio320470 activity's
 * showTrackInfo. On error, it stores the message in that activity's lastBadHtml for a fixed pair
 * of codes. It works like the Audio320469 listener, but the item is private here.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Listener bound to one AudioItem. Results are handed on together with that item.
 */
final class Audio320470MetadataListener implements TrackInfoListener {

    /**
     * Called with the downloader's result.
     *
     * @param result - result of the download
     */
    @Override
    public final void onTrackInfo(final TrackMetadata result) {
        // The result goes on unchanged, null included, paired with the item fixed at construction.
        owner.showTrackInfo(item, result);
    }

    /**
     * Called when the downloader reports an error; the message is kept
     * for error codes -3 and -1.
     *
     * @param errorMsg - message received by the Downloader
     * @param errorCode - code indicating the nature of the error
     */
    @Override
    public final void onError(final String errorMsg, final int errorCode) {

        // Only codes -3 and -1 keep the message in lastBadHtml. Any other code is ignored.
        switch (errorCode) {

            case -3:
            case -1: {

                // Each -3 or -1 error overwrites the message kept from the previous one. Other
                // codes leave it untouched.
                owner.lastBadHtml = errorMsg;
                break;
            }
        }
    }

    // instance data
    final Audio320470 owner;
    /**
     * Private, so only this listener reads the item. Owner stays visible within the package.
     */
    private final AudioItem item;

    Audio320470MetadataListener(final Audio320470 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }
}
