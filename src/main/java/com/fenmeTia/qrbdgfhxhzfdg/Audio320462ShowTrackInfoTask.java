/*
 * Swaps dialog 3 for dialog 2 on an Audio320462 activity using only one AudioItem, with no lookup
 * result involved. It calls removeDialog and showDialog directly, so it has to run on the
 * activity's UI thread, for example through a Handler post.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320462ShowTrackInfoTask implements Runnable {
    final Audio320462 activity;
    final AudioItem audioItem;

    Audio320462ShowTrackInfoTask(Audio320462 owner, AudioItem audioItem) {
        this.activity = owner;
        this.audioItem = audioItem;
    }

    /**
     * Opens the info dialog with only the item's own title and description. Artist, album, year
     * and shoutcast are blanked rather than carried over from an earlier lookup.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.audioItem.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
