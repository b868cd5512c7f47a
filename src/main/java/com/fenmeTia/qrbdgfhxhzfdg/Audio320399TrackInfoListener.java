/*
 * Callback for one AudioItem that fills the Audio320399 trackInfo fields from the item and any
 * result, then replaces dialog 3 with dialog 2. Every field is written before showDialog, so the
 * dialog sees them.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320399TrackInfoListener implements TrackInfoListener
{
  final Audio320399 outer;
  final AudioItem item;

  Audio320399TrackInfoListener(Audio320399 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata info)
  {
    // Dialog 3 is removed before any field changes.
    this.outer.removeDialog(3);
    this.outer.trackInfoTitle = this.item.title;
    // With no info, artist, album and year are set to empty strings, so the dialog never shows
    // values left over from an earlier track.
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
    // The shoutcast field is always cleared here, whether or not info is present.
    this.outer.trackInfoShoutcast = "";
    // The description always comes from the item, never from info.
    this.outer.trackInfoDescription = this.item.description;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
