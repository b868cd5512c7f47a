package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320280$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio320280 activity;

    Audio320280$17(Audio320280 playTrackItem, AudioItem trackItem) {
        activity = playTrackItem;
        item = trackItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // genre rather than keeping the previous track's values.
        activity.removeDialog(3);
        activity.stopCurrentTrack();
        activity.trackName = item.name;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.path;
        activity.updateTrackInfoViews();
        // Set only after the views are updated, just before the player state is refreshed.
        activity.trackInfoAvailable = true;
        activity.refreshPlayerState();
        activity.showDialog(2);
    }
}
