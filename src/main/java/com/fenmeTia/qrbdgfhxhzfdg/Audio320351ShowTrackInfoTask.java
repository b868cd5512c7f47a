package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320351ShowTrackInfoTask implements Runnable {
    final Audio320351 outer;
    final AudioItem val$currentAudioItem;

    Audio320351ShowTrackInfoTask(Audio320351 audio320351, AudioItem audioItem) {
        outer = audio320351;
        val$currentAudioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo.
        outer.removeDialog(3);
        outer.trackInfoTitle = val$currentAudioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$currentAudioItem.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
