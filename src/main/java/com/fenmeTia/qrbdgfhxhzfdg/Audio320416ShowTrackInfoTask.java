package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * This is the fallback when no track info is fetched. It opens the same dialog 2 with only the
 * item's title and description, and leaves artist, album, year and shoutcast empty.
 */
final class Audio320416ShowTrackInfoTask implements Runnable {
    final Audio320416 this$0;
    final AudioItem val$item;
    
    Audio320416ShowTrackInfoTask(final Audio320416 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
