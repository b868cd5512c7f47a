/*
 * Callback that turns a TrackMetadata lookup result for one AudioItem into dialog 2 on the
 * Audio320442 activity, by writing the activity's shared trackInfo fields and then opening the
 * dialog. A null result takes the same path as a success, only with blank metadata.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320442TrackInfoListener implements TrackInfoListener {
    
    Audio320442TrackInfoListener(Audio320442 activity, AudioItem item) {
        this.activity = activity;
        this.item     = item;
    }
    
    
    /**
     * Shows the track info dialog, filled from <code>trackInfo</code> or
     * with empty fields when it is null.
     */
    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        // Every field is set before showDialog(2), so dialog 2
        // shows this item's values. Artist, album and year are blank when trackInfo is null. The
        // shoutcast field is always blank on this path.
        activity.removeDialog(3);
        // Title and description always come from the item, never from trackInfo, so they appear
        // even when the lookup returns null.
        activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist   = trackInfo.artist;
            activity.trackInfoAlbum    = trackInfo.album;
            activity.trackInfoYear     = trackInfo.year;
        } else {
            activity.trackInfoArtist   = "";
            activity.trackInfoAlbum    = "";
            activity.trackInfoYear     = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
     
    private final Audio320442 activity;
    private final AudioItem item;
}
