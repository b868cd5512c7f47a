/*
 * Routes a metadata lookup for one track to Audio320278. onTrackInfo hands any result, even null,
 * to showTrackInfo with the stored track; onError only touches lastBadHtml and shows nothing.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320278MetadataListener
  implements TrackInfoListener
{
  final Audio320278 owner;
  final AudioItem track;

  Audio320278MetadataListener(Audio320278 audio, AudioItem item)
  {
    this.owner = audio;
    this.track = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the html in lastBadHtml; other errors are ignored.
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = html;
  }

  @Override
  public final void onTrackInfo(TrackMetadata result)
  {
    this.owner.showTrackInfo(this.track, result);
  }
}
