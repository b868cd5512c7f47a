package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Listener for one item's lookup result: it fills the owner's track-info fields and then replaces
 * dialog 3 with dialog 2.
 */
final class Audio320422TrackInfoListener implements TrackInfoListener {
    final Audio320422 owner;
    final AudioItem item;

    Audio320422TrackInfoListener(Audio320422 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year rather than keeping values from an earlier
        // track; the title and description always come from the item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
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
