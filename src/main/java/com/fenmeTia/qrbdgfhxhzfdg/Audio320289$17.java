package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320289$17 implements TrackInfoListener {
  final Audio320289 owner;
  final AudioItem  item;

  Audio320289$17(
    Audio320289 owner,
    AudioItem        item
  ) {
    this.owner = owner;
    this.item  = item;
  }

  @Override
  public final void onTrackInfo(
    TrackInfo info
  ) {
    // Dialog 3 is removed first. Every field is set before showDialog(2) so the dialog shows this
    // item.
    owner.removeDialog(3);
    Audio320289.access$5100(owner);
    owner.trackInfoTitle = item.title;
    // A null info empties artist, album and year rather than keeping older values.
    if (info != null) {
      owner.trackInfoArtist  = info.artist;
      owner.trackInfoAlbum   = info.album;
      owner.trackInfoYear    = info.year;
    } else {
      owner.trackInfoArtist  = "";
      owner.trackInfoAlbum   = "";
      owner.trackInfoYear    = "";
    }
    owner.trackInfoShoutcast  = "";
    owner.trackInfoDescription = item.description;
    Audio320289.access$4900(owner);
    owner.showingTrackInfo = true;
    Audio320289.access$5300(owner);
    owner.showDialog(2);
  }
}
