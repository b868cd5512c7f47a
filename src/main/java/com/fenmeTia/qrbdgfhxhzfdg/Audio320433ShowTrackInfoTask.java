/*
 * Runnable that resets Audio320433's track-info fields from one AudioItem, removing dialog 3 first
 * and showing dialog 2 last.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the info dialog with only the item's title and description.
 */
final class Audio320433ShowTrackInfoTask implements Runnable {
    final Audio320433 outer;
    final AudioItem item;

    Audio320433ShowTrackInfoTask(Audio320433 owner, AudioItem audioItem) {
        outer = owner;

        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        // These are blanked rather than left alone, so artist, album, year and shoutcast from an
        // earlier item cannot carry over into this dialog.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
