package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320308TrackInfoListener implements TrackInfoListener {
    final Audio320308 this$0;
    final AudioItem val$item;

    Audio320308TrackInfoListener(Audio320308 radioLauncher, AudioItem audioItem) {
        this.this$0 = radioLauncher;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo still opens the info dialog, with artist, album and year left blank.
        // The title and description always come from the item.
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
