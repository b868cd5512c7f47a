package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320327ShowTrackInfoTask implements Runnable {
    final /* synthetic */ Audio320327 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio320327ShowTrackInfoTask(Audio320327 audio320327, AudioItem item) {
        this.this$0 = audio320327;
        val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = val$item.title;
        // The same steps as onTrackInfo with no info.
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
