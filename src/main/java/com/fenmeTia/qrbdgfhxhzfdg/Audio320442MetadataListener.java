/*
 * Routes a track metadata lookup for one item back to its Audio320442 activity: success calls
 * showTrackInfo with the bound item, and failure only records the html.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Hands Downloader metadata results to the activity. On error it shows nothing and keeps the
 * response only for the listed codes.
 */
final class Audio320442MetadataListener implements TrackInfoListener {
   
    /**
     * Both references are set once here, so a listener always reports for this single item.
     */
    Audio320442MetadataListener(Audio320442 activity, AudioItem item) {
        this.activity = activity;
        this.item     = item;
    }

    /** 
     * Success with track metadata.
     */
    @Override
    public final void onTrackInfo(final TrackMetadata trackMetadata) {
        activity.showTrackInfo(item, trackMetadata);
    }

    /**
     * Failed to retrieve track metadata; the response is kept for error
     * codes -3 and -1.
     */
    @Override
    public final void onError(final String html, final int errorCode) {
        // Any other error code leaves lastBadHtml holding whatever an earlier failure stored.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }
    
    private final Audio320442 activity;
    private final AudioItem item;
}
