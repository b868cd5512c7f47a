/*
 * Runnable that clears dialog 3 and opens dialog 2 on Audio320289, using only what the AudioItem
 * already holds. It writes every display field and the showing flag before calling showDialog(2).
 * It calls dialog methods, so it must run on the main thread.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared.
 */
final class Audio320289ShowTrackInfoTask implements Runnable {
  final Audio320289 owner;
  final AudioItem  item;

  Audio320289ShowTrackInfoTask(
    Audio320289 owner,
    AudioItem        item
  ) {
    this.owner = owner;
    this.item  = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.trackInfoTitle       = item.title;
    owner.trackInfoArtist      = "";
    owner.trackInfoAlbum       = "";
    owner.trackInfoYear        = "";
    owner.trackInfoShoutcast   = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
