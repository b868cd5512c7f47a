/*
 * Connects one item's metadata fetch to the activity: a success goes to showTrackInfo, and two
 * error codes record the returned text.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Passes a download result on to the activity's track info display.
 */
final class Audio319027MetadataListener
  implements TrackInfoListener
{
  final Audio319027 audio;
  final AudioItem item;
  
  Audio319027MetadataListener(Audio319027 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackMetadata result)
  {
    // The item captured at construction is passed along, so the display pairs the result with the
    // row that requested it.
    this.audio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other errors are ignored.
    if ((code == -3) || (code == -1)) {
      this.audio.lastBadHtml = html;
    }
  }
}
