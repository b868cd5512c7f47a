/*
 * Hands the result of one track lookup to an Audio320470 activity, pairing it with the item the
 * listener was built for. Title and description always come from that stored item, and only
 * artist, album and year come from the result. Every field is written before showingTrackInfo is
 * set and showDialog is called, so all of them are in place by then.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Replaces dialog 3 with dialog 2, filled from the item plus the looked-up artist, album and year.
 */
final class Audio320470TrackInfoListener implements TrackInfoListener {

    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {

        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {

            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {

            // With no track info the fields are cleared, so values from a previous item are never
            // shown.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoDescription = item.description;
        owner.trackInfoShoutcast = "";

        owner.resetScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio320470TrackInfoListener(final Audio320470 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    // instance data
    final Audio320470 owner;
    private final AudioItem item;
}
