package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
 * stay empty.
 */
final class Audio320294ShowTrackInfoTask implements Runnable {
    private final Audio320294 audio320294;
    private final AudioItem val$item320;

    Audio320294ShowTrackInfoTask(Audio320294 audio320294, AudioItem audioItem) {
        this.audio320294 = audio320294;
        this.val$item320 = audioItem;
    }

    @Override
    public final void run() {
        this.audio320294.removeDialog(3);
        this.audio320294.trackInfoTitle = this.val$item320.title;
        this.audio320294.trackInfoArtist = "";
        this.audio320294.trackInfoAlbum = "";
        this.audio320294.trackInfoYear = "";
        this.audio320294.trackInfoShoutcast = "";
        this.audio320294.trackInfoDescription = this.val$item320.description;
        this.audio320294.showingTrackInfo = true;
        this.audio320294.showDialog(2);
    }
}
