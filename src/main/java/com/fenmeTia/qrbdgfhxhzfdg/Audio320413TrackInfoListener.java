package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320413TrackInfoListener implements TrackInfoListener {
    final Audio320413 this$0;
    final AudioItem item;
    
    Audio320413TrackInfoListener(final Audio320413 activity, final AudioItem currentTrackAudioItem) {
        this.this$0 = activity;
        this.item = currentTrackAudioItem;
    }

    /**
     * Title and description always come from the captured item; only artist, album and year come
     * from the lookup.
     */
    @Override
    public final void onTrackInfo(TrackMetadata info) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);            
    }
}
