package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320462$17 implements TrackInfoCallback {
    final Audio320462 activity;
    final AudioItem audioItem;

    Audio320462$17(Audio320462 audio320462, AudioItem audioItem) {
        this.activity = audio320462;
        this.audioItem = audioItem;
    }

    /**
     * resetTrackInfo runs before the fields are filled, so nothing from an earlier lookup stays.
     * Without trackInfo, artist, album and year are blanked. Genre is always cleared, and title
     * and description come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackGenre = "";
        this.activity.trackDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.trackInfoShown = true;
        this.activity.showTrackInfoProgress();
        this.activity.showDialog(2);
    }
}
