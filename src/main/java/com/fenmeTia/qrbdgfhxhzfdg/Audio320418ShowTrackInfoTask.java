/*
 * Runnable that shows the track-info dialog for an item when no looked-up data is used. It writes
 * all six track-info fields of Audio320418 before calling showDialog(2), so the dialog is built
 * from this item and not from whatever an earlier track left behind.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320418ShowTrackInfoTask implements Runnable {
    Audio320418ShowTrackInfoTask(Audio320418 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the track-info dialog with only the item's title and description. All other fields are
     * blanked.
     */
    @Override
    public final void run() {
        audio.removeDialog(3); // waiting for track info

        audio.trackInfoTitle     = item.title;
        audio.trackInfoArtist    = "";
        audio.trackInfoAlbum     = "";
        audio.trackInfoYear      = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription  = item.description;

        audio.showingTrackInfo = true;

        audio.showDialog(2); // track info
    }

    final Audio320418 audio;

    final AudioItem item;
}
