/*
 * Runnable that closes dialog 3 and opens dialog 2 on an Audio320303, using only the item's title
 * and description.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the same fields as the track-info listener, but artist, album, year and shoutcast are
 * always empty.
 */
final class Audio320303ShowTrackInfoTask implements Runnable {
    final Audio320303 audio;
    final AudioItem item;

    Audio320303ShowTrackInfoTask(Audio320303 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 goes first, so it is gone before dialog 2 opens.
        this.audio.removeDialog(3);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        // Set only after all six fields are written, just before dialog 2 is requested.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
