/*
 * Completes a track-info lookup for one item on an Audio320308. Dialog 3 is closed, the result and
 * the item fill the track fields, and dialog 2 opens.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320308TrackInfoListener implements TrackInfoListener {
    final Audio320308 owner;
    final AudioItem item;

    Audio320308TrackInfoListener(Audio320308 radioLauncher, AudioItem audioItem) {
        this.owner = radioLauncher;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the info dialog, with artist, album and year left blank.
        // The title and description always come from the item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Cleared on both branches, so this path never carries a shoutcast value into the dialog.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Set after every field is written, so dialog 2 is requested only once this item's values
        // are in place.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
