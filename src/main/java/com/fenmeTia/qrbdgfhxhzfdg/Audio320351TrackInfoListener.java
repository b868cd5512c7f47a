/*
 * Success callback for an Audio320351 lookup. It takes title and description from the AudioItem
 * fixed at construction, and artist, album and year from the metadata when present. It writes them
 * all into the owner before showDialog(2) is called.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320351TrackInfoListener implements TrackInfoListener {
    final Audio320351 outer;
    final AudioItem item;

    Audio320351TrackInfoListener(Audio320351 owner, AudioItem audioItem) {
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dismiss dialog 3 before showing dialog 2. A null trackInfo blanks artist, album and
        // year, and the shoutcast field is always blank.
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // Assigned as they are; a null field inside trackInfo is not replaced by an empty
            // string.
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Set before showDialog(2) so the dialog sees the new values.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
