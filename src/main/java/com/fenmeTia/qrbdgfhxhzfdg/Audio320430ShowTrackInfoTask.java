package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320430ShowTrackInfoTask implements Runnable {

    final Audio320430 this$0;
    final AudioItem val$item;

    Audio320430ShowTrackInfoTask(final Audio320430 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public void run() {
        // Same display as a track-info result with no info: only title and description come from
        // the item.
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
