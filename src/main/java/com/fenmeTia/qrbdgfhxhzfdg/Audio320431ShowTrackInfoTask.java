package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320431ShowTrackInfoTask implements Runnable {
    final Audio320431 this$0;
    final AudioItem val$item;
    
    Audio320431ShowTrackInfoTask(final Audio320431 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Fills the same fields as Audio320431TrackInfoListener does for a null TrackInfo: title and description
     * from the item, everything else empty. showingTrackInfo is set before dialog 2 is shown.
     */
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
