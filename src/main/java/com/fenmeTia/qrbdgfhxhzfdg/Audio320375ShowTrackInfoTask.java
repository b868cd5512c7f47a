package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Same result as a null TrackInfo: only the item's title and description are shown, and the other
 * fields are cleared so no earlier track's values remain.
 */
final class Audio320375ShowTrackInfoTask implements Runnable
{
    final Audio320375 this$0;
    final AudioItem val$a;
    
    Audio320375ShowTrackInfoTask(final Audio320375 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
