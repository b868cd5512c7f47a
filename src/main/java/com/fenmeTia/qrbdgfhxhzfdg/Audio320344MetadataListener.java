/*
 * Callback for a stream metadata lookup of one AudioItem on the Audio320344 screen. The item is
 * fixed at construction, so the result is always shown for the item the lookup was started for;
 * errors touch only lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320344MetadataListener implements TrackInfoListener {
  final Audio320344 owner;
  final AudioItem item;

  Audio320344MetadataListener(final Audio320344 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(final TrackMetadata result) {
    // Results are passed straight to the owner's track info display.
    owner.showTrackInfo(item, result);
  }
  @Override
  public final void onError(final String message, final int errorCode) {
    // The message is kept only for codes -1 and -3; other errors are dropped.
    if (errorCode == -3 || errorCode == -1) {
      owner.lastBadHtml = message;
    }
  }
}
