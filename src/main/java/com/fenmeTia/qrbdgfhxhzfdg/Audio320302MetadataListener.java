/*
 * Bridges track-info callbacks for one item to an Audio320302. Results are handed with the item to
 * postTrackInfo, and errors never show anything to the user.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/*
 * Receives the result of looking up track information for an item.
 */
final class Audio320302MetadataListener implements TrackInfoListener {
  final Audio320302 audio;
  final AudioItem item;

  /**
   * Both references are final, so one listener serves exactly one item.
   */
  Audio320302MetadataListener(Audio320302 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Forwards the result together with the item it was requested for.
   */
  @Override
  public final void onTrackInfo(TrackMetadata result) {
    audio.postTrackInfo(item, result);
  }

  @Override
  public final void onError(String lastBad, int errorCode) {
    // Only codes -3 and -1 store lastBad on audio. Any other code leaves the previous value in
    // place.
    if (errorCode != -3 && errorCode != -1) {
      return;
    }
    audio.lastBadHtml = lastBad;
  }
}
