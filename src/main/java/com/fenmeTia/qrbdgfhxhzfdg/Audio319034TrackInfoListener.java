package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319034TrackInfoListener
  implements TrackInfoListener
{
  final Audio319034 this$0;
  final AudioItem item;

  Audio319034TrackInfoListener(Audio319034 audio, AudioItem paramAudioItem)
  {
    this$0 = audio;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Blanked when no info arrives, so values from a previous track are not shown.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    // Set before showDialog(2) so the dialog sees the flag.
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
