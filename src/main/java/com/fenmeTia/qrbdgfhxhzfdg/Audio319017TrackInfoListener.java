/*
 * Handles a track info result for one Audio319017 item: the item supplies title and description,
 * the result supplies artist, album and year when present, shoutcast is always blank, and dialog 2
 * replaces dialog 3.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the owner's track fields from installed track info and shows dialog 2.
 */
final class Audio319017TrackInfoListener implements TrackInfoListener {
    final Audio319017 owner;
    final AudioItem item;
    Audio319017TrackInfoListener(Audio319017 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata installedTrackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so values from an earlier track
        // do not remain.
        if (installedTrackInfo != null) {
            // Values are copied as given, so nulls inside a present result stay null.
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
        // The flag and all fields are set before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
