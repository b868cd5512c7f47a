package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320413ShowTrackInfoTask implements Runnable {
    final Audio320413 this$0;
    final AudioItem item;
    
    Audio320413ShowTrackInfoTask(final Audio320413 activity, final AudioItem currentTrackAudioItem) {
        this.this$0 = activity;
        this.item = currentTrackAudioItem;
    }

    /**
     * Shows the item's own title and description with every looked-up field blank.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }    

}
