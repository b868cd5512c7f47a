/*
 * Runnable that replaces dialog 3 with dialog 2 on an Audio320302, using only the item's title and
 * description.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 with only the item's title and description, leaving every other field blank.
 */
final class Audio320302ShowTrackInfoTask implements Runnable {
  final Audio320302 audio;
  final AudioItem item;

  Audio320302ShowTrackInfoTask(Audio320302 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dismiss the loading dialog.
    audio.removeDialog(3);

    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    // Raised after every field is set, just before dialog 2 is requested.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
