/*
 * Success callback for one item's track info fetch that turns the result into the activity's
 * dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class Audio319025TrackInfoListener implements TrackInfoListener {
  final Audio319025 audio;
  final AudioItem item;

  Audio319025TrackInfoListener(Audio319025 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public void onTrackInfo(TrackMetadata trackInfo) {
    // Dialog 3 is removed first.
    audio.removeDialog(3);
    audio.trackInfoTitle = item.title;
    // A null result blanks artist, album and year instead of leaving values from an earlier track
    // in place.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // The shoutcast field is always emptied on this path, so the dialog's status rows stay hidden.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

}
