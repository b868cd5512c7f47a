/*
 * Runnable that shows the owner's track info dialog from the item alone, with no fetched metadata.
 * It closes dialog 3, fills title and description from the item, clears the other fields and shows
 * dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/* package */final class Audio320440ShowTrackInfoTask implements Runnable {
    final Audio320440 audio;
    final AudioItem item;

    Audio320440ShowTrackInfoTask(Audio320440 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Same fields as the listener path, but artist, album and year are always empty.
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
}
