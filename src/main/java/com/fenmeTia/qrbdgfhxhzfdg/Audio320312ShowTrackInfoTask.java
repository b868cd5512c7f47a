package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320312ShowTrackInfoTask implements Runnable {
    final Audio320312 this$0;
    final AudioItem val$audioItem;

    Audio320312ShowTrackInfoTask(Audio320312 audio320312, AudioItem audioItem) {
        this.this$0 = audio320312;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        // This is the no-info path. It shows dialog 2 with only the item's title and description.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
