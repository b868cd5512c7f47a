/*
 * Deferred work bound to one Audio320446 and one AudioItem. Running it closes dialog id 3, writes
 * the owner's trackInfo fields from the item and opens dialog id 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320446ShowTrackInfoTask
    implements Runnable {
  Audio320446ShowTrackInfoTask(Audio320446 owner, AudioItem audioitem) {
    super();
    audio = owner;
    item = audioitem;
  }

  /**
   * Shows the info dialog with only the title and description. The other fields are cleared so
   * values from an earlier track don't appear.
   */
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The flag is raised before showDialog(2), so it is already true when the dialog is requested.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
  final Audio320446 audio;
  final AudioItem item;
}
