/*
 * When run, it rewrites all six track-info fields of the Audio320412 owner from the captured item,
 * blanks the four it cannot supply, and then opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * A task that dismisses the current dialog and replaces it with the track info dialog,
 * showing the item without any fetched metadata.
 */
final class Audio320412ShowTrackInfoTask implements Runnable {
    final Audio320412 owner;
    final AudioItem item;

    
    Audio320412ShowTrackInfoTask(Audio320412 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    
    @Override
    public final void run() {
        owner.removeDialog(3);
        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // showingTrackInfo is set before showDialog(2), so it is already true when the dialog is
        // requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
