/*
 * Runnable that opens Audio320280's dialog 2 for one item with no lookup data. The item supplies
 * title and description; artist, album, year and shoutcast are set empty. showingTrackInfo is set
 * before showDialog(2), which runs last.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320280ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio320280 activity;

    Audio320280ShowTrackInfoTask(Audio320280 playTrackItem, AudioItem trackItem) {
        activity = playTrackItem;
        item = trackItem;
    }

    @Override
    public final void run() {
        // Same outcome as the TrackInfoListener path, but with all metadata blanked.
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
