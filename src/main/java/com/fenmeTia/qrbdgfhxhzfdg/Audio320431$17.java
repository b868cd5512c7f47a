package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320431$17 implements TrackInfoListener {
    final Audio320431 this$0;
    final AudioItem val$item;
    
    Audio320431$17(final Audio320431 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * When trackInfo is null, artist, album and genre are cleared to empty strings, so no values
     * from an earlier item remain. The comment field is always cleared. trackInfoAvailable is set
     * before showDialog(2).
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio320431.access$5100(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoFile = this.val$item.file;
        Audio320431.access$4900(this.this$0);
        this.this$0.trackInfoAvailable = true;
        Audio320431.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
