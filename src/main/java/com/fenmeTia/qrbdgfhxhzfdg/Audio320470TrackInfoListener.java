package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Replaces dialog 3 with dialog 2, filled from the item plus the looked-up artist, album and year.
 */
final class Audio320470TrackInfoListener implements TrackInfoListener {

    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {

        this$0.removeDialog(3);
        this$0.trackInfoTitle = item.title;

        if (trackInfo != null) {

            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {

            // With no track info the fields are cleared, so values from a previous item are never
            // shown.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoDescription = item.description;
        this$0.trackInfoShoutcast = "";

        this$0.resetScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio320470TrackInfoListener(final Audio320470 audio320470itemhandler, final AudioItem audioItem) {
        this$0 = audio320470itemhandler;
        item = audioItem;
    }

    // instance data
    final Audio320470 this$0;
    private final AudioItem item;
}
