package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320431$18 implements Runnable {
    final Audio320431 this$0;
    final AudioItem val$item;
    
    Audio320431$18(final Audio320431 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Fills the same fields as Audio320431$17 does for a null TrackInfo: title and file from the
     * item, everything else empty. Info is marked available before dialog 2 is shown.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio320431.access$5100(this.this$0);
        Audio320431.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoFile = this.val$item.file;
        Audio320431.access$4900(this.this$0);
        this.this$0.trackInfoAvailable = true;
        this.this$0.showDialog(2);
    }
}
