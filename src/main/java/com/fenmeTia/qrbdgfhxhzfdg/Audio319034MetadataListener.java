/*
 * Forwards each metadata result with the bound AudioItem to the owning Audio319034's
 * showTrackInfo. On errors -3 or -1 it stores the message in lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319034MetadataListener
  implements TrackInfoListener
{
  final Audio319034 owner;
  final AudioItem item;

  Audio319034MetadataListener(Audio319034 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackResult)
  {
    // The result is not checked for null here.
    owner.showTrackInfo(item, trackResult);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    // Only error codes -3 and -1 keep the message in lastBadHtml. Every other code is dropped
    // without effect.
    if ((errorCode == -3) || (errorCode == -1))
    {
      owner.lastBadHtml = message;
      return;
    }
  }
}
