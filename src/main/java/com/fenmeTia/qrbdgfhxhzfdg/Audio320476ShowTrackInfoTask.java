/*
 * A Runnable that shows track info on Audio320476 built from the AudioItem only. It removes dialog
 * 3, takes the title and description from the item, blanks artist, album, year and shoutcast, sets
 * mShowingTrackInfo and opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320476ShowTrackInfoTask
  implements Runnable
{
  final Audio320476 audio;
  final AudioItem item;
  
  Audio320476ShowTrackInfoTask(Audio320476 audio, AudioItem item)
  {
	    this.audio = audio;
	    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // This does the same as Audio320476TrackInfoListener with no track info: artist, album and year are always
    // blank.
    audio.removeDialog(3);
    audio.mTrackInfoTitle = item.title;
    audio.mTrackInfoArtist = "";
    audio.mTrackInfoAlbum = "";
    audio.mTrackInfoYear = "";
    audio.mTrackInfoShoutcast = "";
    audio.mTrackInfoDescription = item.description;
    audio.mShowingTrackInfo = true;
    // The fields above must be set before dialog 2 is shown.
    audio.showDialog(2);
  }
}
