/*
 * Runnable for an Audio320403 and one AudioItem. It removes dialog 3, blanks artist, album, year
 * and shoutcast, fills the title and description from the item, then shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fallback that shows the track info dialog with only the item's title and description.
 */
final class Audio320403ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio320403 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // Shown last, so the dialog reads the values just written.
        owner.showDialog(2);
    }

    Audio320403ShowTrackInfoTask(Audio320403 activity, AudioItem audioItem) {
        item = audioItem;
        owner = activity;
    }
}
