/*
 * Runnable bound to one Audio320453 and one AudioItem. It swaps dialog id 3 for dialog id 2 after
 * resetting the owner's trackInfo fields.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio320453ShowTrackInfoTask implements Runnable {
    final Audio320453 activity;
    final AudioItem item;

    Audio320453ShowTrackInfoTask(Audio320453 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are emptied, so values from an earlier track do not
        // stay on screen.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Raised before showDialog(2), so the flag is already true when the dialog is requested.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
