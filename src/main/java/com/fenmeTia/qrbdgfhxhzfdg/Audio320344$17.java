package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320344$17 implements TrackInfoListener {
  final Audio320344 owner;
  final AudioItem item;

  Audio320344$17(final Audio320344 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(final TrackInfo info) {
    // The owner is reset before fields are set, and the views are refreshed only after all fields
    // are assigned.
    owner.removeDialog(3);
    Audio320344.resetTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    // A null info leaves artist, album and year empty while keeping the item's title and
    // description.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio320344.refreshTrackInfoViews(owner);
    // Flagged before the dialog is shown.
    owner.showingTrackInfo = true;
    Audio320344.markTrackInfoShowing(owner);
    owner.showDialog(2);
  }
}
