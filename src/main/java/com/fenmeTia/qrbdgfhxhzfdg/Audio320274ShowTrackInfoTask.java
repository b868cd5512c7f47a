/*
 * Runnable that opens Audio320274's dialog 2 for one item without any lookup result. It closes
 * dialog 3, writes the trackInfo fields and sets showingTrackInfo before showDialog(2), so the
 * fields are ready when the dialog is shown.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320274ShowTrackInfoTask implements Runnable {
    final  Audio320274 audio;
    final AudioItem item;

    Audio320274ShowTrackInfoTask(Audio320274 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description. Every other field is set empty before
        // dialog 2 opens.
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
};
