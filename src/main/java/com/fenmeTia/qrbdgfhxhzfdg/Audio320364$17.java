package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320364$17 implements com.fenmeTia.qrbdgfhxhzfdg.TrackInfoListener {
    final Audio320364 owner;
    final AudioItem item;

    Audio320364$17(final Audio320364 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio320364.access$5100(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (null != trackInfo) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            // Blanks overwrite the previous track's artist, album and year, so none of them carry
            // over into dialog 2.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio320364.access$4900(this.owner);
        // Set before showDialog so the dialog sees the flag.
        this.owner.showingTrackInfo = true;
        Audio320364.access$5300(this.owner);
        this.owner.showDialog(2);
    }
}
