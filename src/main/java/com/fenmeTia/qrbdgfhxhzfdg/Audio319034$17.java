package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319034$17
  implements TrackInfoListener
{
  final Audio319034 this$0;
  final AudioItem item;

  Audio319034$17(Audio319034 audio, AudioItem paramAudioItem)
  {
    this$0 = audio;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Audio319034.access$5100(this$0);
    this$0.trackTitle = item.title;
    if (trackInfo != null)
    {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackYear = trackInfo.year;
    }
    else
    {
      // Blanked when no info arrives, so values from a previous track are not shown.
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackShoutcast = "";
    this$0.trackDescription = item.description;
    Audio319034.access$4900(this$0);
    // Set before showDialog(2) so the dialog sees the flag.
    this$0.showingTrackInfo = true;
    Audio319034.access$5300(this$0);
    this$0.showDialog(2);
  }
}
