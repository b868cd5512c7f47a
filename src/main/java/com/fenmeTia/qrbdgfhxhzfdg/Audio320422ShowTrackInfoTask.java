package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Runnable that closes dialog 3, fills the owner's track-info fields from the item alone with
 * artist, album, year and shoutcast blank, marks the dialog as showing and then requests dialog 2.
 */
final class Audio320422ShowTrackInfoTask implements Runnable {
    final Audio320422 owner;
    final AudioItem item;

    Audio320422ShowTrackInfoTask(Audio320422 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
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
