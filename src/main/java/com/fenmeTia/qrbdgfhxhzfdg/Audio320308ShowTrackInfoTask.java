package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320308ShowTrackInfoTask implements Runnable {
    final Audio320308 this$0;
    final AudioItem val$item;

    Audio320308ShowTrackInfoTask(Audio320308 radioLauncher, AudioItem audioItem) {
        this.this$0 = radioLauncher;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Only the item's own title and description are shown, and all looked-up fields are blank.
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
