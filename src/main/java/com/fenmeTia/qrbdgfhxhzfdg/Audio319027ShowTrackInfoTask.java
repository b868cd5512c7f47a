/*
 * Runnable that shows the track info dialog for an item without any fetched data. It removes
 * dialog 3, writes title and description from the item, blanks the other four fields, sets
 * showingTrackInfo and only then opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319027ShowTrackInfoTask
  implements Runnable
{
  final Audio319027 audio;
  final AudioItem item;
  
  Audio319027ShowTrackInfoTask(Audio319027 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Fills the same fields as the track info listener but with no looked-up data, so artist,
    // album, year and shoutcast are blank. notifyTrackInfoChanged runs here before the fields are
    // set.
    this.audio.removeDialog(3);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
