package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320422TrackInfoListener implements TrackInfoListener {
    final Audio320422 this$0;
    final AudioItem val$item;

    Audio320422TrackInfoListener(Audio320422 audio320422, AudioItem audioItem) {
        this.this$0 = audio320422;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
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
