/*
 * Fills the owner's track-info fields from the bound AudioItem and a metadata result, then shows
 * dialog 2 after removing dialog 3.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319032TrackInfoListener implements TrackInfoListener {
    final Audio319032 owner;
    final AudioItem item;

    Audio319032TrackInfoListener(Audio319032 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog. In that case artist, album and year become empty
        // strings instead of being copied from the result.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is cleared on every path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
