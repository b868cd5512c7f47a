/*
 * Runnable that fills Audio320431's track-info fields from one AudioItem alone, with no fetched
 * metadata, and then shows dialog 2 after removing dialog 3.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320431ShowTrackInfoTask implements Runnable {
    final Audio320431 owner;
    final AudioItem item;
    
    Audio320431ShowTrackInfoTask(final Audio320431 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Fills the same fields as Audio320431TrackInfoListener does for a null TrackInfo: title and description
     * from the item, everything else empty. showingTrackInfo is set before dialog 2 is shown.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are reset to empty strings so that values left by an
        // earlier item never appear in the dialog.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
