/*
 * Shows a track info result for one track in Audio320278's dialog 2. The track gives title and
 * description and the result gives artist, album and year; the shoutcast field is cleared in every
 * case, so no shoutcast text from an earlier track remains.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320278TrackInfoListener
  implements TrackInfoListener
{
  final Audio320278 owner;
  final AudioItem track;

  Audio320278TrackInfoListener(Audio320278 audio, AudioItem item)
  {
    this.owner = audio;
    this.track = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new info.
    this.owner.removeDialog(3);
    this.owner.trackInfoTitle = this.track.title;
    // Without looked-up info, artist, album and year are left empty.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.track.description;
    // Fields are filled before dialog 2 is shown.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
