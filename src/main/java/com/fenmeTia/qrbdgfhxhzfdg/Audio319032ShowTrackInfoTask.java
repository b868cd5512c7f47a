package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319032ShowTrackInfoTask implements Runnable {
    final /* synthetic */ Audio319032 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio319032ShowTrackInfoTask(Audio319032 audio319032, AudioItem audioItem) {
        this.this$0 = audio319032;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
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
