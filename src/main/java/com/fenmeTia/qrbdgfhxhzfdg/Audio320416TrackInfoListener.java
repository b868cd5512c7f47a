/*
 * Fills the Audio320416 owner's track fields from a lookup result plus the item captured at
 * construction, then shows dialog 2 with showingTrackInfo set. Title and description come from the
 * item on every call, so they appear even when the result is null.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320416TrackInfoListener implements TrackInfoListener {
    final Audio320416 owner;
    final AudioItem item;
    
    Audio320416TrackInfoListener(final Audio320416 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Dialog 3 is closed before dialog 2 opens. When no track info arrives, artist, album and year
     * become empty strings rather than null, so values from an earlier track are not shown.
     */
    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            // Result values are copied without checks, so a null field inside a non-null result
            // stays null.
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // Shoutcast is blanked on both paths.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
