/*
 * Runnable fallback for the track info flow. When run, it swaps dialog 3 for dialog 2 and writes
 * all six track info fields and the showing flag on the activity before the dialog opens, so no
 * value from an earlier track remains.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 with only the item's title and description, with every other field blank.
 */
final class Audio319025ShowTrackInfoTask implements Runnable {
  final Audio319025 audio;
  final AudioItem item;

  Audio319025ShowTrackInfoTask(Audio319025 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @SuppressWarnings("synthetic-access")
  @Override
  public void run() {
    // Removes dialog 3 before filling in the new track.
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
