/*
 * Fills the owner's track-info fields from an AudioItem alone, then replaces dialog 3 with dialog
 * 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Same result as a null TrackInfo: only the item's title and description are shown, and the other
 * fields are cleared so no earlier track's values remain.
 */
final class Audio320375ShowTrackInfoTask implements Runnable
{
    final Audio320375 owner;
    final AudioItem item;
    
    Audio320375ShowTrackInfoTask(final Audio320375 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed first so it does not stay open behind dialog 2.
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // All fields and the flag are set before showDialog(2) is called, so they already hold
        // this item's values.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
