/*
 * Runnable that shows the Audio320346 track-info dialog from the item alone, for when no metadata
 * is available. It removes dialog 3 first and opens dialog 2 last, after mShowingTrackInfo has
 * been set.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320346ShowTrackInfoTask
  implements Runnable
{
  final Audio320346 outer;
  final AudioItem item;

  Audio320346ShowTrackInfoTask(Audio320346 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Shows only the item's title and description and blanks all other fields.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.mTrackInfoTitle = this.item.title;
    this.outer.mTrackInfoArtist = "";
    this.outer.mTrackInfoAlbum = "";
    this.outer.mTrackInfoYear = "";
    this.outer.mTrackInfoShoutcast = "";
    this.outer.mTrackInfoDescription = this.item.description;
    this.outer.mShowingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
