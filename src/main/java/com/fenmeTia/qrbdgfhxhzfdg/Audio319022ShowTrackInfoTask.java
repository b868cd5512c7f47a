/*
 * Runnable that the owning Audio319022 uses when an item's tags can't be read. Waiting dialog 3 is
 * removed, the track info fields are written and showingTrackInfo is set, all before dialog 2
 * opens, so the dialog is filled from the values just written.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blanked so
 * values from an earlier track are not shown.
 */
final class Audio319022ShowTrackInfoTask implements Runnable {
    final Audio319022 owner;
    final AudioItem audioItem;
    
    Audio319022ShowTrackInfoTask(final Audio319022 _owner, AudioItem _audioItem) {
        owner = _owner;
        audioItem = _audioItem;
    }
    
    @Override
    public void run() {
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
}
