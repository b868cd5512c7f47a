/*
 * Fallback Runnable that opens the track info dialog for an item that has no lookup data. Every
 * trackInfo field is overwritten, so nothing from an earlier track leaks in. It calls removeDialog
 * and showDialog, so it has to run on the UI thread.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320312ShowTrackInfoTask implements Runnable {
    final Audio320312 owner;
    final AudioItem item;

    Audio320312ShowTrackInfoTask(Audio320312 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This is the no-info path. It shows dialog 2 with only the item's title and description.
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
