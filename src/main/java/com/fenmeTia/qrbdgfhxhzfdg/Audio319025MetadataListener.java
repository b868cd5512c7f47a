/*
 * Receives one item's stream metadata result and passes it, with the item captured at
 * construction, to the activity's showTrackInfo. Errors never reach the screen: the two listed
 * codes only leave the failing name in lastBadHtml for later checks.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Forwards download results for one item to the screen.
 */
final class Audio319025MetadataListener implements TrackInfoListener {
  final Audio319025 audio;
  final AudioItem item;

  Audio319025MetadataListener(Audio319025 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackMetadata result) {
    audio.showTrackInfo(item, result);
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public void onError(String fileName, int result) {
    // Codes -3 and -1 record the file name in lastBadHtml; every other code is ignored.
    switch (result) {
      case -3:
      case -1:
        audio.lastBadHtml = fileName;
        break;

      default:
        break;
    }
  }

}
