/*
 * Fills Audio320431's track-info fields when a fetch finishes, combining the bound item's title
 * and description with artist, album and year from the result, and then shows dialog 2. It writes
 * the same fields as Audio320431ShowTrackInfoTask, so both paths leave the dialog state in the
 * same shape.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320431TrackInfoListener implements TrackInfoListener {
    final Audio320431 owner;
    final AudioItem item;
    
    Audio320431TrackInfoListener(final Audio320431 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * When trackInfo is null, artist, album and year are cleared to empty strings, so no values
     * from an earlier item remain. The shoutcast field is always cleared. showingTrackInfo is set
     * before showDialog(2).
     */
    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        // Dialog 3 is removed first, before any field changes and before dialog 2 appears.
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
