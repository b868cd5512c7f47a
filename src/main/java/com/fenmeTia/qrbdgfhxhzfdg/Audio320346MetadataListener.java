/*
 * Callback for a stream metadata lookup of one AudioItem on the Audio320346 screen. A result is
 * passed unchanged, together with the captured item, to outer.showTrackInfo; an error can only
 * replace outer.lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320346MetadataListener
  implements TrackInfoListener
{
  final Audio320346 outer;
  final AudioItem item;

  Audio320346MetadataListener(Audio320346 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 fall out of the switch to store the HTML. Every other code is ignored.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.outer.lastBadHtml = html;
  }

  @Override
  public final void onTrackInfo(TrackMetadata result)
  {
    this.outer.showTrackInfo(this.item, result);
  }
}
