/*
 * Runnable that swaps dialog 3 for dialog 2 on an Audio320351. It fills title and description from
 * the item and clears artist, album, year and shoutcast so no earlier track's values remain.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320351ShowTrackInfoTask implements Runnable {
    final Audio320351 outer;
    final AudioItem item;

    Audio320351ShowTrackInfoTask(Audio320351 owner, AudioItem audioItem) {
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo.
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
