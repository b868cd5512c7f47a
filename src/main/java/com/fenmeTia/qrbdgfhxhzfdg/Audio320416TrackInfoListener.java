package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320416TrackInfoListener implements TrackInfoListener {
    final Audio320416 this$0;
    final AudioItem val$item;
    
    Audio320416TrackInfoListener(final Audio320416 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Dialog 3 is closed before dialog 2 opens. When no track info arrives, artist, album and year
     * become empty strings rather than null, so values from an earlier track are not shown.
     */
    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
