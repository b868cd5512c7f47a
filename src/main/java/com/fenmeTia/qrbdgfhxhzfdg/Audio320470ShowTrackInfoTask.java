package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Same dialog as the track-info listener, but with no lookup: only the title and description come
 * from the item, and the other fields are cleared.
 */
final class Audio320470ShowTrackInfoTask implements Runnable {

    @Override
    public final void run() {

        this$0.removeDialog(3);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;

        this$0.resetScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio320470ShowTrackInfoTask(final Audio320470 audio320470itemhandler, final AudioItem audioItem) {
        this$0 = audio320470itemhandler;
        item = audioItem;
    }

    // instance data
    final Audio320470 this$0;
    private final AudioItem item;
}
