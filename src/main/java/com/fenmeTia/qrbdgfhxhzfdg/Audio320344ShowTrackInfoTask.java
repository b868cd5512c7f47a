/*
 * Runnable that shows the Audio320344 track-info dialog for an item whose metadata could not be
 * read. It closes dialog 3, fills the title and description from the item, blanks the other
 * fields, and sets showingTrackInfo before showing dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320344ShowTrackInfoTask implements Runnable {
  final Audio320344 owner;
  final AudioItem item;

  Audio320344ShowTrackInfoTask(final Audio320344 owner, final AudioItem item) {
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
