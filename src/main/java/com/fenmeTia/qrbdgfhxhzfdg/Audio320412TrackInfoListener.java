/*
 * Called with a lookup's result, it rebuilds the Audio320412 owner's track-info fields and opens
 * dialog 2. Title and description are taken from the item captured at construction, not from the
 * result, so they still show when the lookup returned null.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * A listener for found track info.  It fills in the owner's track info fields and shows the
 * track info dialog.
 */
final class Audio320412TrackInfoListener implements TrackInfoListener {
    
    final Audio320412 owner;
    final AudioItem item;

    
    Audio320412TrackInfoListener(Audio320412 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    
    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is closed before the owner's fields are filled in again.
        owner.removeDialog(3);            

        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows dialog 2, with artist, album and year left empty.
        if (trackInfo != null) {
            // Values from a non-null result are copied without checks, so a null inside it is not
            // replaced by an empty string.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always blank here, whichever branch ran.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
