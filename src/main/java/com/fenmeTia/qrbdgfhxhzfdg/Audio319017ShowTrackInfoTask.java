/*
 * Runnable that refreshes the Audio319017 track info fields from the item alone, with no
 * TrackMetadata, removing dialog 3 before dialog 2 is shown.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 for an item with only title and description; artist, album and year stay empty.
 */
final class Audio319017ShowTrackInfoTask implements Runnable {
    final Audio319017 owner;
    final AudioItem item;

    Audio319017ShowTrackInfoTask(Audio319017 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // Shoutcast is blanked as well.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The flag and fields are set before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
