/*
 * Connects a metadata lookup for one item to its owning Audio319021 activity. A result goes to
 * showTrackInfoRunnable together with that item, and a failure may record the failing URL in
 * lastBadUrl.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319021MetadataListener implements TrackInfoListener {
  final Audio319021 owner;
  final AudioItem item;
  
  Audio319021MetadataListener(Audio319021 _owner, AudioItem _item) {
    this.owner = _owner;
    this.item = _item;
  }
  
  @Override
  public final void onTrackInfo(TrackMetadata metadata) {
    owner.showTrackInfoRunnable(item, metadata);
  }

  @Override
  public final void onError(final String url, final int code) {
    // Only codes -3 and -1 record the URL in lastBadUrl; other codes are ignored.
    switch (code) {
    case -3:
    case -1:
      owner.lastBadUrl = url;
      break;
    }
  }
}
