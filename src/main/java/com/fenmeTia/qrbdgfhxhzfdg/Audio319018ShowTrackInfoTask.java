/*
 * Runnable that removes dialog 3 on an Audio319018 instance, sets its track info fields from the
 * item's title and description with everything else blank, and shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319018ShowTrackInfoTask implements Runnable {

	final Audio319018 outer;
    final AudioItem item;

    Audio319018ShowTrackInfoTask(Audio319018 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows the info dialog with title and description only, the same as the null-info case in
        // the track info listener.
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        // Shoutcast is blanked too.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // showingTrackInfo is set before showDialog(2).
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
