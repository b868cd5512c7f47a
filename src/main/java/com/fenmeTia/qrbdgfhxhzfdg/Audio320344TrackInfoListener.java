/*
 * Listener for a file or stream info lookup of one AudioItem on the Audio320344 screen. When the
 * result arrives it closes dialog 3, puts the item's title and description and the result's
 * artist, album and year into the owner's fields, and shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320344TrackInfoListener implements TrackInfoListener {
  final Audio320344 owner;
  final AudioItem item;

  Audio320344TrackInfoListener(final Audio320344 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackMetadata info) {
    // Dialog 3 is removed before the fields are set.
    owner.removeDialog(3);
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
    // Flagged before the dialog is shown.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
