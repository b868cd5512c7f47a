package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 with only the item's title and description, with every other field blank.
 */
final class TrackInfoRunnable implements Runnable {
  final Audio319025 audio;
  final AudioItem item;

  TrackInfoRunnable(Audio319025 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @SuppressWarnings("synthetic-access")
  @Override
  public void run() {
    // Removes dialog 3 and clears the previous track before filling in the new one.
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.refreshTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.prepareTrackInfo();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

}
