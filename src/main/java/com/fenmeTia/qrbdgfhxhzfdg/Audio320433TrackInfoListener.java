/*
 * Completion callback for an Audio320433 track-info fetch: it removes dialog 3, writes every
 * track-info field, sets showingTrackInfo and shows dialog 2, in that order.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the info fields from the fetched track info and shows dialog 2. A null result leaves
 * artist, album and year blank. Title and description always come from the item.
 */
final class Audio320433TrackInfoListener implements TrackInfoListener {
    final Audio320433 outer;
    final AudioItem item;

    Audio320433TrackInfoListener(Audio320433 owner, AudioItem audioItem) {
        outer = owner;

        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is cleared on both branches, because nothing from trackInfo is used for it.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Set before showDialog(2), so the flag is already true when the dialog is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
