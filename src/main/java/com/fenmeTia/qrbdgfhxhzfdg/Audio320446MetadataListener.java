/*
 * Connects TrackInfoListener callbacks to one Audio320446 and one AudioItem. A result goes to
 * showTrackInfo together with the stored item. An error with code -3 or -1 stores the given text
 * in the owner's lastBadHtml, and every other code has no effect.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Bound to one activity and one item. Metadata results are forwarded together with that item.
 */
final class Audio320446MetadataListener
    implements TrackInfoListener {
  Audio320446MetadataListener(Audio320446 owner, AudioItem audioitem) {
    super();
    audio = owner;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackmetadata) {
    // Passes the activity, this listener's item and the downloaded metadata on to Audio320446.
    audio.showTrackInfo(item, trackmetadata);
  }

  @Override
  public final void onError(String html, int code) {
    // Only these two status codes record the url
    if (code == -3 || code == -1) {
      // A later error with one of these codes overwrites the stored value.
      audio.lastBadHtml = html;
    }
  }
  final Audio320446 audio;
  final AudioItem item;
}
