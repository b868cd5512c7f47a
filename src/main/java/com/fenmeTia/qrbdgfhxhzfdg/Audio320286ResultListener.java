/*
 * Passes a track metadata result on to owner.showTrackInfo along with the item it was built for;
 * on error, it keeps the bad HTML on the owner only for response codes -3 and -1.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320286ResultListener implements TrackInfoListener {
  final Audio320286 owner;
  final AudioItem item;
  
  Audio320286ResultListener(final Audio320286 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackMetadata trackResult) {
    owner.showTrackInfo(item, trackResult);
  }

  @Override
  public final void onError(final String lastBadHTML, final int httpResponseCode) {
    if ((httpResponseCode == -3) || (httpResponseCode == -1))
      owner.lastBadHtml = lastBadHTML;
  }
}
