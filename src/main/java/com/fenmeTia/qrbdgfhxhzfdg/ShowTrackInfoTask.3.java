package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * A task that dismisses the current dialog and replaces it with the track info dialog,
 * showing the item without any fetched metadata.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio320412 owner;
    final AudioItem item;

    
    ShowTrackInfoTask(Audio320412 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Unlike TrackInfoDialogListener, the view is refreshed before the fields are filled and
        // before showingTrackInfo is set.
        owner.refreshTrackInfoView();
        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.buildTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
