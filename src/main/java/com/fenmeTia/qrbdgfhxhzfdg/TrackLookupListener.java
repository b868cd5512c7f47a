package com.fenmeTia.qrbdgfhxhzfdg;

final class TrackLookupListener implements Downloader.ResultListener {
  final Audio319021 owner;
  final AudioItem item;
  
  TrackLookupListener(Audio319021 _owner, AudioItem _item) {
    this.owner = _owner;
    this.item = _item;
  }
  
  @Override
  public final void onResult(TrackResult tr) {
    owner.showTrackInfo(item, tr);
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
