/*
 * Runnable that closes dialog 3 and opens dialog 2 for an item without looked-up data. All six
 * track-info fields are written first, so the dialog shows no artist, album, year or shoutcast
 * text from an earlier track.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320430ShowTrackInfoTask implements Runnable {

    final Audio320430 owner;
    final AudioItem item;

    Audio320430ShowTrackInfoTask(final Audio320430 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        // Same display as a track-info result with no info: only title and description come from
        // the item.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
