/*
 * Routes the outcome of a metadata load to Audio320289. A result goes to showTrackInfo together
 * with the bound item, and an error may be stored on the owner. Both fields are final and set
 * once.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Bound to one item. Only messages of type -3 or -1 are kept, in owner.lastBadHtml.
 */
final class Audio320289MetadataListener implements TrackInfoListener {
  final Audio320289 owner;
  final AudioItem  item;

  Audio320289MetadataListener(
    Audio320289 owner,
    AudioItem        item
  ) {
    this.owner = owner;
    this.item  = item;
  }

  @Override
  public final void onTrackInfo(
    TrackMetadata result
  ) {
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(
    String message,
    int    type
  ) {
    // Any other type leaves lastBadHtml as it was.
    if (
      (type == -3)
        || (type == -1)
    ) {
      owner.lastBadHtml = message;
    }
  }
}
