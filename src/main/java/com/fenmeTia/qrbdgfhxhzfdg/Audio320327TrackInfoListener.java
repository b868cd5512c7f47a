package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320327TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ Audio320327 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio320327TrackInfoListener(Audio320327 audio320327, AudioItem audioItem) {
        this.this$0 = audio320327;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            // With no info, these are cleared to empty strings so values from an earlier track are
            // not shown.
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoArtist = "";
        }
        // The shoutcast field is always cleared for a track.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
