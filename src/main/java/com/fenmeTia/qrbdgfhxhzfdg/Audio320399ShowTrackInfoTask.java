/*
 * Runnable for an Audio320399 and one AudioItem that swaps dialog 3 for dialog 2. All trackInfo
 * fields are written before the dialog is shown, so it reads this item's values.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * This shows the dialog with only the title and description known. The other fields are cleared so
 * that values from an earlier track do not show.
 */
final class Audio320399ShowTrackInfoTask implements Runnable
{
  final Audio320399 outer;
  final AudioItem item;

  Audio320399ShowTrackInfoTask(Audio320399 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.showingTrackInfo = true;
    // Runs last, after every field above has been written.
    this.outer.showDialog(2);
  }
}
