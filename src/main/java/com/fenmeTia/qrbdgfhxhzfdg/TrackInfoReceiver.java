package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the owner's track info fields for one item and switches from dialog 3 to dialog 2.
 */
final class TrackInfoReceiver implements TrackInfoListener {
    final Audio319022 owner;
    final AudioItem audioItem;
    
    TrackInfoReceiver(final Audio319022 _owner, AudioItem _audioItem) {
        owner = _owner;
        audioItem = _audioItem;
    }
    
    @Override 
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and the listener removed before the fields are set, and the fields
        // are set before showDialog(2).
        owner.removeDialog(3);
        owner.unregisterTrackInfoListener();
        owner.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo still shows the dialog, with empty strings instead of nulls.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.disposeTrackInfoThread();
        owner.showingTrackInfo = true;
        owner.createProfileIntent();
        owner.showDialog(2);
    }
}
