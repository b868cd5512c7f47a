package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320280$18 implements Runnable {
    final AudioItem item;
    final Audio320280 activity;

    Audio320280$18(Audio320280 playTrackItem, AudioItem trackItem) {
        activity = playTrackItem;
        item = trackItem;
    }

    @Override
    public final void run() {
        // Same outcome as the TrackInfoListener path, but with all metadata blanked. Here
        // refreshPlayerState runs before the track fields change.
        activity.removeDialog(3);
        activity.stopCurrentTrack();
        activity.refreshPlayerState();
        activity.trackName = item.name;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        activity.updateTrackInfoViews();
        activity.trackInfoAvailable = true;
        activity.showDialog(2);
    }
}
