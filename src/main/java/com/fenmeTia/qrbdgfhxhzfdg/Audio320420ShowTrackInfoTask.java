/*
 * Runnable that opens the track-info dialog for an item without looked-up data. It closes dialog
 * 3, fills all six of the owner's track-info fields, raises showingTrackInfo and only then
 * requests dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320420ShowTrackInfoTask implements Runnable {

    Audio320420ShowTrackInfoTask(Audio320420 activity, AudioItem item) {
        super();
        owner = activity;
        audioItem = item;
    }

    /**
     * Shows the item's own title and description with blank lookup fields.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio320420 owner;
    final AudioItem audioItem;
}
