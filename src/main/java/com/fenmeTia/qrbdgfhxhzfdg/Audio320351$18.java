package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320351$18 implements Runnable {
    final Audio320351 outer;
    final AudioItem val$currentAudioItem;

    Audio320351$18(Audio320351 audio320351, AudioItem audioItem) {
        outer = audio320351;
        val$currentAudioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo, except that access$5300 runs before the fields are
        // filled rather than after.
        outer.removeDialog(3);
        Audio320351.access$5100(outer);
        Audio320351.access$5300(outer);
        outer.trackInfoTitle = val$currentAudioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$currentAudioItem.description;
        Audio320351.access$4900(outer);
        outer.trackInfoChanged = true;
        outer.showDialog(2);
    }
}
