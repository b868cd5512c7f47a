/*
 * Fills an Audio320302's track-info fields for one item, then swaps dialog 3 for dialog 2. The
 * item gives the title and description, and the result gives artist, album and year.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Copies the lookup result into audio's track-info fields and then shows dialog 2.
 */
final class Audio320302TrackInfoListener implements TrackInfoListener {
  final Audio320302 audio;
  final AudioItem item;

  Audio320302TrackInfoListener(Audio320302 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata info) {
    // Dismiss the loading dialog.
    audio.removeDialog(3);

    audio.trackInfoTitle = item.title;
    // A null info still shows the dialog, with artist, album and year blank.
    if (null != info) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // Always blank on this path.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    // Set last, right before dialog 2 is requested, so the dialog opens with this item's values.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  } 
}
