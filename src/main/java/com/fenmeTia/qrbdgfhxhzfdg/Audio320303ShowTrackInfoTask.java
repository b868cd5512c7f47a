package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the same fields as the track-info listener, but artist, album, year and shoutcast are
 * always empty.
 */
final class Audio320303ShowTrackInfoTask implements Runnable {
    final /* synthetic */ Audio320303 audio;
    final /* synthetic */ AudioItem val$audioItem;

    Audio320303ShowTrackInfoTask(Audio320303 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackTitle = this.val$audioItem.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.val$audioItem.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
