/*
 * Runnable that, when run, removes dialog 3, writes all six track info fields on the activity,
 * sets showingTrackInfo and only then opens dialog 2, so the dialog finds complete values.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fallback that shows only the item's own title and description, with artist, album, year and
 * shoutcast left empty.
 */
final class Audio319028ShowTrackInfoTask implements Runnable {

    final Audio319028 audio;
    final AudioItem item;

    Audio319028ShowTrackInfoTask(Audio319028 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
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
