package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320420ShowTrackInfoTask implements Runnable {

    Audio320420ShowTrackInfoTask(Audio320420 activity, AudioItem item) {
        super();
        this$0 = activity;
        audioItem = item;
    }

    /**
     * Shows the item's own title and description with blank lookup fields.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio320420 this$0;
    final AudioItem audioItem;
}
