/*
 * Runnable that replaces the progress dialog of one Audio320294 owner with the info dialog built
 * from the captured AudioItem. It writes the owner's trackInfo fields and showingTrackInfo before
 * showDialog(2) is called.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
 * stay empty.
 */
final class Audio320294ShowTrackInfoTask implements Runnable {
    private final Audio320294 owner;
    private final AudioItem item;

    Audio320294ShowTrackInfoTask(Audio320294 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // removeDialog, unlike dismiss, discards the managed dialog, so the next showDialog(3)
        // builds a fresh progress dialog.
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
