/*
 * Fills the Audio320327 owner's track info fields from one AudioItem alone, with no lookup result,
 * after removing dialog 3, then shows dialog 2. Title and description come from the item and every
 * other field becomes an empty string.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320327ShowTrackInfoTask implements Runnable {
    final Audio320327 owner;
    final AudioItem audioItem;

    Audio320327ShowTrackInfoTask(Audio320327 activity, AudioItem item) {
        this.owner = activity;
        audioItem = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = audioItem.title;
        // The same steps as onTrackInfo with no info.
        this.owner.trackInfoYear = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = audioItem.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
