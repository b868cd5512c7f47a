/*
 * Metadata callback for one AudioItem. A result is passed unchanged to Audio320399.showTrackInfo,
 * and an error may leave its HTML in lastBadHtml on the same activity.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320399MetadataListener implements TrackInfoListener
{
  final Audio320399 outer;
  final AudioItem item;

  Audio320399MetadataListener(Audio320399 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    this.outer.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is
    // ignored.
    if ((errorCode != -3) && (errorCode != -1))
      return;
    this.outer.lastBadHtml = html;
  }
}
