package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320346$17
  implements TrackInfoListener
{
  final Audio320346 outer;
  final AudioItem item;

  Audio320346$17(Audio320346 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfoFields();
    this.outer.trackInfoTitle = this.item.title;
    // With no info, artist, album and year are blanked so values from an earlier track do not
    // show.
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // Always cleared, because this listener has nothing to put there.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoViews();
    this.outer.showingTrackInfo = true;
    // Called after the fields are set and refreshed and before showDialog(2).
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
