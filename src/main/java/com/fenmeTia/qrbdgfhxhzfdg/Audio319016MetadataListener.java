/*
 * Relays track info callbacks for one item to an Audio319016 instance: a result goes to
 * showTrackInfo with the item, and codes -3 or -1 store the error message in lastBad7Html.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319016MetadataListener implements TrackInfoListener {
    Audio319016MetadataListener(Audio319016 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    } // end Audio319016MetadataListener(Audio319016, AudioItem)

    @Override
    public final void onTrackInfo(TrackMetadata trackItem) {
        // The result is passed on as given, null included.
        owner.showTrackInfo(item, trackItem);
    } // end onTrackInfo(TrackMetadata)

    @Override
    public final void onError(String errorMessage, int statusCode) {
        // Only status codes -3 and -1 keep the message on the owner. All other errors are dropped
        // without further action.
        if (statusCode == -3 ||
        	statusCode == -1) {
        	owner.lastBad7Html = errorMessage;
        }
    } // end onError(String, int)
    
    /**
     * Both fields are set once, in the constructor.
     */
    private final Audio319016 owner;
    private final AudioItem item;
} // end class Audio319016MetadataListener
