package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Bound to one item. Only messages of type -3 or -1 are kept, in owner.lastBadHtml.
 */
final class Audio320289$16 implements TrackResolver.ResultListener {
  final Audio320289 owner;
  final AudioItem  item;

  Audio320289$16(
    Audio320289 owner,
    AudioItem        item
  ) {
    this.owner = owner;
    this.item  = item;
  }

  @Override
  public final void onResult(
    TrackResult result
  ) {
    Audio320289.access$3100(owner, item, result);
  }

  @Override
  public final void onMessage(
    String message,
    int    type
  ) {
    if (
      (type == -3)
        || (type == -1)
    ) {
      owner.lastBadHtml = message;
    }
  }
}
