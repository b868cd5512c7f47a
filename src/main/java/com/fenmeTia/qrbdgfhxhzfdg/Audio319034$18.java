package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319034$18
  implements Runnable
{
  final Audio319034 this$0;
  final AudioItem item;

  Audio319034$18(Audio319034 audio, AudioItem paramAudioItem)
  {
    this$0 = audio;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio319034.access$5100(this$0);
    Audio319034.access$5300(this$0);
    // Only the item's own title and description are known here. All other fields are blanked so
    // nothing carries over from a previous track.
    this$0.trackTitle = item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = item.description;
    Audio319034.access$4900(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
