/*
 * Runnable that fills the Audio320470 activity's track info fields from one item, resets its
 * scroll, and swaps dialog 3 for dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Same dialog as the track-info listener, but with no lookup: only the title and description come
 * from the item, and the other fields are cleared.
 */
final class Audio320470ShowTrackInfoTask implements Runnable {

    @Override
    public final void run() {

        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The scroll is reset after the fields are filled and before the flag and showDialog(2).
        // The Audio320469 task has no such step.
        owner.resetScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio320470ShowTrackInfoTask(final Audio320470 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    // instance data
    final Audio320470 owner;
    private final AudioItem item;
}
