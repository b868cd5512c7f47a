/*
 * Shows the item's own title and description as track info: it removes dialog 3, clears artist,
 * album, year and shoutcast on the owner, sets showingTrackInfo and shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320286ShowInfoTask implements Runnable {
  final Audio320286 owner;
  final AudioItem item;
  
  Audio320286ShowInfoTask(final Audio320286 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
