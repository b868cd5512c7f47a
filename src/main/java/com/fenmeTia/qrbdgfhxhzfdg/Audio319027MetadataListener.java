package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Passes a download result on to the activity's track info display.
 */
final class Audio319027MetadataListener
  implements TrackInfoListener
{
  final Audio319027 audio;
  final AudioItem item;
  
  Audio319027MetadataListener(Audio319027 paramAudio319027, AudioItem paramAudioItem)
  {
    this.audio = paramAudio319027;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackMetadata paramTrackResult)
  {
    this.audio.showTrackInfo(this.item, paramTrackResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other errors are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.audio.lastBadHtml = paramString;
    }
  }
}
