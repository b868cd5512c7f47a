package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320312TrackInfoListener implements TrackInfoListener {
    final Audio320312 this$0;
    final AudioItem val$audioItem;

    Audio320312TrackInfoListener(Audio320312 audio320312, AudioItem audioItem) {
        this.this$0 = audio320312;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // Without track info, artist, album and year become empty strings, leaving only the title
        // and description.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        // The flag is set before showDialog(2) so dialog setup sees it.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
