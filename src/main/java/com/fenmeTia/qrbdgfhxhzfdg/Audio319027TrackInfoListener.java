/*
 * Callback for one item's track info fetch that turns the result into the activity's dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319027TrackInfoListener
  implements TrackInfoListener
{
  final Audio319027 audio;
  final AudioItem item;
  
  Audio319027TrackInfoListener(Audio319027 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * Title and description always come from the item. Artist, album and year fall back to empty
   * strings when no info came back, and the shoutcast field is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackMetadata info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.audio.removeDialog(3);
    this.audio.trackInfoTitle = this.item.title;
    // The else branch empties the fields, so values from a previously shown track cannot remain.
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // showingTrackInfo is set before showDialog(2), so all six fields are complete when the dialog
    // opens.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
