/*
 * Receives the result of a track info lookup for one item and shows it in the owner's dialog 2.
 * Title and description always come from the stored item; artist, album and year come from the
 * result when there is one. The shoutcast field is cleared on every call, and showingTrackInfo is
 * set only after all fields are written.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319034TrackInfoListener
  implements TrackInfoListener
{
  final Audio319034 owner;
  final AudioItem item;

  Audio319034TrackInfoListener(Audio319034 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Blanked when no info arrives, so values from a previous track are not shown.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Set before showDialog(2) so the dialog sees the flag.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
