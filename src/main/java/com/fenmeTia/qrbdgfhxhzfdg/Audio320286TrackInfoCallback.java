/*
 * Fills the owner's track info fields from a metadata result and shows dialog 2 after removing
 * dialog 3; title and description always come from the item, not from the result.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320286TrackInfoCallback implements TrackInfoListener {
  final Audio320286 owner;
  final AudioItem item;
  
  Audio320286TrackInfoCallback(final Audio320286 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackMetadata trackInfo) {
    owner.removeDialog(3);
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with empty artist, album and year.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
