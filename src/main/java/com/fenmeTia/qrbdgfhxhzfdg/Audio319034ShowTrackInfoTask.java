package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319034ShowTrackInfoTask
  implements Runnable
{
  final Audio319034 this$0;
  final AudioItem item;

  Audio319034ShowTrackInfoTask(Audio319034 audio, AudioItem paramAudioItem)
  {
    this$0 = audio;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Only the item's own title and description are known here. All other fields are blanked so
    // nothing carries over from a previous track.
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
