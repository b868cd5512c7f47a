package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320346$18
  implements Runnable
{
  final Audio320346 outer;
  final AudioItem item;

  Audio320346$18(Audio320346 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Shows only the item's title and description and blanks all other fields. Unlike the listener,
   * this calls prepareTrackInfoDialog before setting the fields.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfoFields();
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
