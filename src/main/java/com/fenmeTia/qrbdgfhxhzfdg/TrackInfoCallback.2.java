package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
  final Audio319025 audio;
  final AudioItem item;

  TrackInfoCallback(Audio319025 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public void onTrackInfoLoaded(TrackInfo trackInfo) {
    // Dialog 3 is removed and old fields are cleared first so nothing from an earlier track
    // remains.
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.prepareTrackInfo();
    audio.showingTrackInfo = true;
    audio.refreshTrackInfoDialog();
    audio.showDialog(2);
  }

}
