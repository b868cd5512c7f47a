package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320431TrackInfoListener implements TrackInfoListener {
    final Audio320431 this$0;
    final AudioItem val$item;
    
    Audio320431TrackInfoListener(final Audio320431 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * When trackInfo is null, artist, album and year are cleared to empty strings, so no values
     * from an earlier item remain. The shoutcast field is always cleared. showingTrackInfo is set
     * before showDialog(2).
     */
    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
