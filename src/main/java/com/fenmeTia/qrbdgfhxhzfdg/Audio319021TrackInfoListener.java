/*
 * Fills the owning Audio319021's track info fields from a tag lookup for one item and swaps dialog
 * 3 for dialog 2. Title and description always come from the item. Artist, album and year come
 * from the result, or become empty strings when it is null. The shoutcast field is always blanked.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319021TrackInfoListener implements TrackInfoListener {
  final Audio319021 owner;
  final AudioItem item;
  
  Audio319021TrackInfoListener(Audio319021 _owner, AudioItem _item) {
    this.owner = _owner;
    this.item = _item;
  }
  
  @Override
  public final void onTrackInfo(TrackMetadata trackInfo) {
    owner.removeDialog(3);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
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
