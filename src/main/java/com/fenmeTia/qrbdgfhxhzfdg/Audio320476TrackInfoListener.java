/*
 * Shows a track info result for one AudioItem on Audio320476. The title and description always
 * come from the item. Artist, album and year come from the result when there is one and are blank
 * otherwise, and shoutcast is always blank. Dialog 3 is removed first and dialog 2 is opened last,
 * after mShowingTrackInfo is set.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320476TrackInfoListener
  implements TrackInfoListener
{
  final Audio320476 audio;
  final AudioItem item;
  
  Audio320476TrackInfoListener(Audio320476 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackMetadata trackinfo)
  {
	// Dialog 3 is removed before dialog 2 is shown.
	audio.removeDialog(3);
	audio.mTrackInfoTitle = item.title;
    if (trackinfo != null)
    {
      audio.mTrackInfoArtist = trackinfo.artist;
      audio.mTrackInfoAlbum = trackinfo.album;
      audio.mTrackInfoYear = trackinfo.year;
    }
    else
    {
        // The fields are blanked so that dialog 2 shows no values left over from an earlier track.
        audio.mTrackInfoArtist = "";
        audio.mTrackInfoAlbum = "";
        audio.mTrackInfoYear = "";
    }
    audio.mTrackInfoShoutcast = "";
    audio.mTrackInfoDescription = item.description;
    audio.mShowingTrackInfo = true;
    // All the trackInfo fields must be set before this call, because dialog 2 is shown from them.
    audio.showDialog(2);
  }
}
