/*
 * Listener for a file or stream info lookup of one AudioItem on the Audio320346 screen. On a
 * result it closes dialog 3 and writes the item's title and description and the result's artist,
 * album and year into outer's fields. It then sets mShowingTrackInfo and shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320346TrackInfoListener
  implements TrackInfoListener
{
  final Audio320346 outer;
  final AudioItem item;

  Audio320346TrackInfoListener(Audio320346 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata info)
  {
    this.outer.removeDialog(3);
    this.outer.mTrackInfoTitle = this.item.title;
    // With no info, artist, album and year are blanked so values from an earlier track do not
    // show.
    if (info != null)
    {
      this.outer.mTrackInfoArtist = info.artist;
      this.outer.mTrackInfoAlbum = info.album;
      this.outer.mTrackInfoYear = info.year;
    }
    else
    {
      this.outer.mTrackInfoArtist = "";
      this.outer.mTrackInfoAlbum = "";
      this.outer.mTrackInfoYear = "";
    }
    // Always cleared, because this listener has nothing to put there.
    this.outer.mTrackInfoShoutcast = "";
    this.outer.mTrackInfoDescription = this.item.description;
    this.outer.mShowingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
