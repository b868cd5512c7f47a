/*
 * Callback holding an Audio320403 and one AudioItem. onTrackInfo removes dialog 3, writes the
 * trackInfo fields from the item and the result, marks track info as showing and opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio320403TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio320403 owner;

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        owner.removeDialog(3);
        // The title is always the item's, whatever info holds.
        owner.trackInfoTitle = item.title;
        // When info is null, artist, album and year are set to empty strings rather than keeping
        // old values.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked on every call, with or without info.
        owner.trackInfoShoutcast = "";
        // The description comes from the item, never from info.
        owner.trackInfoDescription = item.description;
        // The fields are filled before the dialog is shown, so the dialog uses the current
        // values.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio320403TrackInfoListener(Audio320403 activity, AudioItem audioItem) {
        item = audioItem;
        owner = activity;
    }
}
