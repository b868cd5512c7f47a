package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the owner's track fields from installed track info and shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio319017 owner;
    final AudioItem item;
    TrackInfoCallback(Audio319017 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo installedTrackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so values from an earlier track
        // do not remain.
        if (installedTrackInfo != null) {
            owner.trackInfoArtist = installedTrackInfo.artist;
            owner.trackInfoAlbum = installedTrackInfo.album;
            owner.trackInfoYear = installedTrackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are set before updateTrackViews so the views read the new values.
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackDisplay();
        owner.showDialog(2);
    }

}
