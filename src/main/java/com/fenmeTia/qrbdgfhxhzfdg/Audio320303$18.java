package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the same fields as the track-info listener, but artist, album, year and shoutcast are
 * always empty. Here access$5300 runs before the fields are set, not after.
 */
final class Audio320303$18 implements Runnable {
    final /* synthetic */ Audio320303 audio;
    final /* synthetic */ AudioItem val$audioItem;

    Audio320303$18(Audio320303 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio320303.access$5100(this.audio);
        Audio320303.access$5300(this.audio);
        this.audio.trackTitle = this.val$audioItem.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.val$audioItem.description;
        Audio320303.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
