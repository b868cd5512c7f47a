/*
 * Callback for a tag lookup on one item of the owning Audio319022 activity. The item is fixed at
 * construction, so title and description always belong to the item the lookup was started for.
 * Artist, album and year come from the result.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the owner's track info fields for one item and switches from dialog 3 to dialog 2.
 */
final class Audio319022TrackInfoListener implements TrackInfoListener {
    final Audio319022 owner;
    final AudioItem audioItem;
    
    Audio319022TrackInfoListener(final Audio319022 _owner, AudioItem _audioItem) {
        owner = _owner;
        audioItem = _audioItem;
    }
    
    @Override 
    public void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is closed before the fields are set, and the fields are set before showDialog(2).
        owner.removeDialog(3);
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
        // The shoutcast field is blanked on both paths, so server details from an earlier stream
        // never appear next to this item's tags.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
