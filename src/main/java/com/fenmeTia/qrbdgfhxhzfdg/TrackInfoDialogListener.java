package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * A listener for found track info.  It fills in the owner's track info fields and shows the
 * track info dialog.
 */
final class TrackInfoDialogListener implements TrackInfoListener {
    
    final Audio320412 owner;
    final AudioItem item;

    
    TrackInfoDialogListener(Audio320412 audio320412, AudioItem audioItem) {
        owner = audio320412;
        item = audioItem;
    }

    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and the owner's fields are reset before they are filled in again.
        owner.removeDialog(3);            
        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows dialog 2, with artist, album and year left empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Must follow the assignments above, since the text is built from these fields.
        owner.buildTrackInfoText();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }
}
