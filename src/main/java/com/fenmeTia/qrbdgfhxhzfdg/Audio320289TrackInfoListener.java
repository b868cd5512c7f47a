/*
 * Completion callback for a track-info load on Audio320289. Title and description always come from
 * the bound item, and artist, album and year from the loaded result. The stream-status field is
 * cleared. All of these are written on the owner before dialog 2 opens.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320289TrackInfoListener implements TrackInfoListener {
  final Audio320289 owner;
  final AudioItem  item;

  Audio320289TrackInfoListener(
    Audio320289 owner,
    AudioItem        item
  ) {
    this.owner = owner;
    this.item  = item;
  }

  @Override
  public final void onTrackInfo(
    TrackMetadata info
  ) {
    // Dialog 3 is removed first. Every field is set before showDialog(2) so the dialog shows this
    // item.
    owner.removeDialog(3);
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
    // Cleared on every call, whatever the result holds.
    owner.trackInfoShoutcast  = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
