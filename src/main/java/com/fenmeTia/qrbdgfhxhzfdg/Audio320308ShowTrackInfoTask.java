/*
 * Runnable that closes dialog 3 and opens dialog 2 on an Audio320308 without a lookup result, so
 * only the item's own data appears.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320308ShowTrackInfoTask implements Runnable {
    final Audio320308 owner;
    final AudioItem item;

    Audio320308ShowTrackInfoTask(Audio320308 radioLauncher, AudioItem audioItem) {
        this.owner = radioLauncher;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Only the item's own title and description are shown, and all looked-up fields are blank.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Raised only after all six fields are written, right before dialog 2 is requested.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
