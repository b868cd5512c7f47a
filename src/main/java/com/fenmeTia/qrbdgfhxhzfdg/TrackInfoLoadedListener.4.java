package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the track info dialog for an item. A null trackInfo leaves artist, album and year empty.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio320453 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio320453 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio320453.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views are filled and the flag is set before dialog 2 is shown.
        Audio320453.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio320453.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
